/*
 * Accepts a multipart POST at /voice and reads the part named file as bytes. It passes the bytes
 * to interpreted library code for speech recognition and answers with JSON holding the result
 * under the key text. The session context is set from the request first and is cleaned up on every
 * path after that succeeds, including a missing part. A context failure gives 401 with no body, a
 * missing part propagates as an exception, and failures while reading, recognizing or writing give
 * 415.
 */
package ru.ip.server.rest.custom;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ExceptionUtils;

@WebServlet("/voice")
@MultipartConfig
public class VoiceRecognitionServlet extends HttpServlet {

    /**
     * Shared by all requests; a Jackson ObjectMapper can be used concurrently once configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Log log = Log.getLogger(VoiceRecognitionServlet.class.getCanonicalName());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, Object> responseData = new HashMap<>();

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        try {
            // Must succeed before the interpreted code runs. On failure the method returns 401
            // without calling cleanup.
            SessionContextHolder.setContext(request);
        } catch (Exception exception) {
            log.error("Failed process VoiceRecognitionServlet.doPost: " + ExceptionUtils.getCauseMessage(exception));
            response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
            return;
        }

        // multipart part named "file"
        Part filePart;
        try {
            filePart = request.getPart("file");

            if (filePart == null) {
                throw new IllegalArgumentException("Part with name 'file' is null");
            }
        } catch (Throwable t) {
            SessionContextHolder.cleanup();
            throw t;
        }

        try (InputStream fileContent = filePart.getInputStream()) {
            byte[] audioBytes = IOUtils.toByteArray(fileContent);
            responseData.put("text", recognize(audioBytes));

            PrintWriter writer = response.getWriter();
            objectMapper.writeValue(writer, responseData);

            writer.close();
        } catch (Exception e) {
            log.error("Failed to upload file", e);
            // Any failure in the try block, including a recognition error, is reported as 415.
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /**
     * Binds the bytes as audio in a fresh ServerDTO and returns the text variable that the
     * interpreted call assigns, converted to a string.
     */
    private String recognize(byte[] audioFile) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("audio", audioFile);

        return CastUtils.getStringValue(
                JavaInterpreter.evalBase("String text = Lib.VoiceToTextUtils.recognizeText(audio)",serverDTO,"text")
        );
    }
}
