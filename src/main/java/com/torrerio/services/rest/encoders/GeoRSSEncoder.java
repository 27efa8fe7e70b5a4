/*
 * Encodes GeoRSSObject results as an XML DOM. The class of the wrapped value selects a serializer
 * from GeoRSSSerializerRegistry, the serializer's text output is parsed back into a Document by
 * XMLTool.parse, and that Document is wrapped in a UTF-8 DomRepresentation labelled text/xml.
 * Messages for errors and logging come from the resource/rest bundle through ResourceManager.
 */
package com.torrerio.services.rest.encoders;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.protocols.georss.GeoRSSObject;
import com.torrerio.services.protocols.georss.GeoRSSSerializer;
import com.torrerio.services.protocols.georss.GeoRSSSerializerRegistry;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.XMLTool;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;

public class GeoRSSEncoder extends Encoder {
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = loggerFactory.getLocLogger(GeoRSSEncoder.class);
    private ResourceManager resourceManager = new ResourceManager("resource/rest");

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        mediaTypes.add(new MediaType("application/georss"));
        return mediaTypes;
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        logger.debug("enter GeoRSSEncoder");
        // An unsupported media type fails at once with an IllegalArgumentException that names the
        // type and this encoder; for example, application/json is rejected because the list holds
        // only application/georss.
        if (!isEncodeAllow(mediaType)) {
            String[] paras = {mediaType.getName(), getClass().getSimpleName()};
            throw new IllegalArgumentException(resourceManager.getMessage(
                    "mediaTypeToEncode.notSupported", paras));
        }
        if (resultObj != null) {
            Document document = null;
            // A non-null result that is not a GeoRSSObject, or one whose value is null, still gets
            // a representation, but with a null Document.
            if (resultObj instanceof GeoRSSObject) {
                GeoRSSObject geoRSSObject = (GeoRSSObject)resultObj;
                if (geoRSSObject.value != null) {
                    logger.debug(resourceManager.getMessage("GeoRSSEncoder.toRepresentation.geoRSSObject.type", geoRSSObject.value.getClass().getName()));
                    document = toDocument(geoRSSObject);
                } else {
                    logger.debug(resourceManager.getMessage("GeoRSSEncoder.toRepresentation.geoRSSObject.null"));
                }
            }
            // The requested media type only seeds the constructor and is replaced by text/xml
            // below, so the returned representation is labelled text/xml.
            DomRepresentation representation = new DomRepresentation(mediaType, document);
            representation.setCharacterSet(CharacterSet.UTF_8);
            representation.setMediaType(MediaType.TEXT_XML);
            return representation;
        } else {
            logger.debug(resourceManager.getMessage("GeoRSSEncoder.toRepresentation.argument.resourceObj.null"));
            // A null result produces no representation at all, not an empty document.
            return null;
        }
    }

    /**
     * Returns null when no serializer is registered for the class of the value; the caller wraps
     * that null like any other Document.
     */
    private Document toDocument(GeoRSSObject geoRSSObject) {
        Document document = null;
        Class<?> geoRSSObjectType = geoRSSObject.value.getClass();
        GeoRSSSerializer serializer = GeoRSSSerializerRegistry.getInstance().getGeoRSSSerializer(geoRSSObjectType);
        if (serializer != null) {
            // The serializer writes into memory first, so the whole text can be parsed as one
            // string.
            CharArrayWriter writer = new CharArrayWriter();
            serializer.serialize(geoRSSObject, writer);
            String xmlStr = writer.toString();
            writer.close();
            document = XMLTool.parse(xmlStr, false);
        } else {
            logger.debug(resourceManager.getMessage("GeoRSSEncoder.toDocument.serializer.forGeoRSSObject.null", geoRSSObject.value.getClass().getName()));
        }
        return document;

    }

}
