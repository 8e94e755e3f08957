-- Stand-in for a customer's class library row VoiceToTextUtils, which is not part of this program: /voice
-- (rest/custom/VoiceRecognitionServlet) hands it the audio, and recognizeText posts that audio to voiceServiceUrl with
-- the voiceServiceDomain\voiceServiceUsername and voiceServicePassword settings (HTTP basic authorization) and returns
-- the text that the service answers. stubs.voice.VoiceServiceStandIn stands in for the service. start.sh loads this
-- file after src/main/resources/db when it creates the database.
INSERT INTO system.ipclasslibrary (class_library_id, display_name, workspace_id, is_active, short_name, definition) VALUES
(902, 'VoiceToTextUtils', 1, 1, 'voicetotextutils', $$
    public static String recognizeText(byte[] audio) throws Exception {
        HttpPostRequest request = new HttpPostRequest(ru.ip.server.SystemProperties.getVoiceServiceUrl());
        request.setAuthorization(ru.ip.server.SystemProperties.getVoiceServiceDomain() + "\\" + ru.ip.server.SystemProperties.getVoiceServiceUsername(),
                ru.ip.server.SystemProperties.getVoiceServicePassword());
        request.setPayload(Collections.singletonMap("audio", audio));
        return CastUtils.getStringValue(JSONUtils.json2Map(request.execute()).get("text"));
    }
$$);
