package ru.ip.server.logic.notification;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class NotificationEngine {
	private static final Log log = Log.getLogger(NotificationEngine.class.getName());

	private NotificationEngine() {

	}

	/**
	 * Запуск правил рассылки сообщений для нового объекта.
	 * 
	 * @param entityDTO новая запись
	 */
	public static void processCreateNotification(EntityDTO entityDTO) {
		// A new record has no old version, so it is passed as both current and old. Templates
		// comparing old and new values see no change.
		processEventNotification(EventType.AFTER_CREATE, null, entityDTO, entityDTO);
	}

	/**
	 * Запуск правил рассылки сообщений для объекта, которые были изменены.
	 * 
	 * @param entityDTO новый вариант
	 * @param oldrecord   старый вариант
	 */
	public static void processUpdateNotification(EntityDTO entityDTO, EntityDTO oldrecord) {
		processEventNotification(EventType.AFTER_UPDATE, null, entityDTO, oldrecord);
	}

	/**
	 * Запуск правил рассылки сообщений для определенных переходов
	 *
	 * @param transitionId идентификатор перехода
	 * @param entityDTO    новый вариант
	 * @param oldrecord    старый вариант
	 */
	public static void processTransitionNotification(final Integer transitionId, final EntityDTO entityDTO, final EntityDTO oldrecord) {
		processEventNotification(EventType.AFTER_TRANSITION, transitionId, entityDTO, oldrecord);
	}

	/**
	 * Запуск правил рассылки сообщений для удаляемого объекта.
	 * 
	 * @param oldrecord удаляемая запись
	 */
	public static void processDeleteNotification(EntityDTO oldrecord) {
		// A deleted record has no new version, so the removed record serves as both current and
		// old.
		processEventNotification(EventType.AFTER_DELETE, null, oldrecord, oldrecord);
	}

	/**
	 * Отправка уведомлений
	 *
	 * @param eventId       тип события: AFTER_CREATE, AFTER_UPDATE, AFTER_TRANSITION, AFTER_DELETE
	 * @param transitionId  переход, в рамках которого срабатывает уведомление. Подойдут только уведомления, привязанные
	 *                      именно к этому переходу
	 * @param entityDTO       передаваемая запись
	 * @param oldrecord старая версия записи
	 */
	public static void processEventNotification(final Integer eventId, final Integer transitionId,
												final EntityDTO entityDTO, final EntityDTO oldrecord) {
		// Throwable is caught so that notification failures are only logged and never reach the
		// operation that fired the event. A null entityDTO also ends here.
		try {
			// transitionId is null for every event except AFTER_TRANSITION.
			List<EntityNotification> entityNotificationList = CacheManager.getInstance().getEntityNotification(entityDTO.getEntityTypeId(), eventId, transitionId);

			processEntityNotificationList(entityNotificationList, entityDTO, oldrecord);

		} catch (Throwable e) {
			log.error("Failed to process notification: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}

	private static void processEntityNotificationList(List<EntityNotification> eNotificationList,
													  EntityDTO entityDTO, EntityDTO oldrecord) {
		try {
			// Only notifications of the record's workspace are processed. An exception from one
			// notification stops the rest of the list.
			eNotificationList.stream()
				.filter(entityNotification -> CommonUtils.isSame(entityNotification.getWorkspaceId(), entityDTO.getWorkspaceId()))
				.forEach(eNotification -> eNotification.process(entityDTO, oldrecord));

		} catch (Exception e) {
			log.error("Failed to process notification: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}
}
