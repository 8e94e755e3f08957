package ru.ip.server.rest.v2.response;

import java.lang.reflect.InvocationTargetException;

import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;

/**
 * Creates the display-based responses of the data services. A request with contentsOnly set gets
 * a response without the display's metadata, access and rules, built by the no-argument
 * constructor; any other request gets the full response of the display.
 */
public class ApiV2ResponseFactory {

    private ApiV2ResponseFactory() {
    }

    public static <T extends CommonRecordResponse> T createCommonBasedResponse(Class<T> responseClass,
                                                                               DisplayDescription displayDescription,
                                                                               DisplayDataRequest request) {
        try {
            if (request != null && Boolean.TRUE.equals(request.isContentsOnly())) {
                T response = responseClass.getConstructor().newInstance();
                response.setOriginDisplayId(displayDescription.getDisplayId());
                return response;
            }
            return responseClass.getConstructor(DisplayDescription.class).newInstance(displayDescription);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new ServerException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServerException("Failed to create " + responseClass.getSimpleName(), e);
        }
    }
}
