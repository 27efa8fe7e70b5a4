/*
 * Test plugin resource bound to the EchoService component. GET returns the component's lines. POST
 * decodes the body with the decoder chosen for its media type and appends the lines it reads. The
 * component is looked up again on every call from the "components" list held in the RestContext.
 */
package com.torrerio.services.rest.plugin;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.commontypes.Component;
import com.torrerio.services.rest.resources.ResourceBaseAdapter;

import java.util.Arrays;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;

/**
 * Plugin resource: GET returns the lines of the EchoService component, POST adds the lines the decoder reads.
 */
@Component(interfaceClass = EchoService.class)
public class EchoResource extends ResourceBaseAdapter {

    public EchoResource(Context context, Request request, Response response) {
        super(context, request, response);
        addSupportedOperations(Arrays.asList("GET", "POST"));
    }

    private EchoService service() {
        // The first EchoService in the list is used. When there is none the method returns null,
        // and the callers below would then fail with a NullPointerException.
        for (Object component : (List<?>) getRestContext().get("components")) {
            if (component instanceof EchoService) {
                return (EchoService) component;
            }
        }
        return null;
    }

    @Override
    public Object getResourceContent() {
        return service().getLines();
    }

    @Override
    public boolean isAddContent() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addResourceContent(Object content) {
        service().addLines((List<String>) content);
    }

    @Override
    public void checkRequestEntityObjectValid(Object requestEntity) {
        // Only a null entity goes to the base check; any decoded list is accepted.
        if (requestEntity == null) {
            super.checkRequestEntityObjectValid(requestEntity);
        }
    }

    @Override
    public Object getRequestEntityObject() {
        try {
            // Any failure, whether finding a decoder for the media type or decoding the text,
            // becomes a 415 that carries the cause's message.
            return getAdaptedDecoder(getRequestEntityVariant().getMediaType()).toList(getRequest().getEntityAsText(), String.class);
        } catch (Exception e) {
            throw new HttpException(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, e.getMessage(), e);
        }
    }
}
