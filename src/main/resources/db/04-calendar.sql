-- The default calendar (Constants.DEFAULT_CALENDAR_ID): working days Monday to Friday, 09:00-18:00
-- (day_of_week 1 = Monday .. 7 = Sunday).
INSERT INTO system.ipcalendar (calendar_id, short_name, display_name, skip_events, workspace_id, is_active)
VALUES (1, 'default', 'Default', 0, 1, 1);

INSERT INTO system.ipcalendarday (calendar_day_id, calendar_id, day_of_week, is_working_day, start_time, end_time,
    workspace_id, is_active, short_name)
SELECT d, 1, d, CASE WHEN d <= 5 THEN 1 ELSE 0 END, '09:00', '18:00', 1, 1, 'default_' || d
FROM generate_series(1, 7) AS d;

-- A calendar view of the default calendar's events (POST /v2/view/default_calendar).
INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, view_name, display_type, usage_type, display_name,
    calendar_id, workspace_id, is_active, short_name)
VALUES (750, 335, 'default_calendar', 'calendar', 'default', 'Calendar', 1, 1, 1, 'default_calendar');
