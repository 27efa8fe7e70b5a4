/*
 * Turns image results into streaming Restlet representations. A File, URL, byte array or
 * InputStream each becomes an InputStream wrapped in an InputRepresentation with the requested
 * media type. Any other result type, a null result, or a File that does not exist gives null, so
 * callers must handle a missing representation.
 */
package com.torrerio.services.rest.encoders;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.util.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.restlet.data.MediaType;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 图片编码器。
 */
public class ImageEncoder extends Encoder {
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = loggerFactory.getLocLogger(ImageEncoder.class);
    private static ResourceManager resourceManager = new ResourceManager("resource/rest");



    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        // Supports BMP, GIF, JPEG and PNG. image/jpg is listed separately because matching
        // compares main and sub types exactly, so image/jpeg does not cover it.
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        mediaTypes.add(MediaType.IMAGE_BMP);
        mediaTypes.add(MediaType.IMAGE_GIF);
        mediaTypes.add(MediaType.IMAGE_JPEG);
        mediaTypes.add(new MediaType("image/jpg"));
        mediaTypes.add(MediaType.IMAGE_PNG);
        return mediaTypes;
    }


    /**
     * No isEncodeAllow check is made here; the given mediaType is copied onto the representation
     * unchanged, even when it is not in the supported list.
     */
    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        InputRepresentation representation = null;
        if (resultObj != null) {
            if (resultObj instanceof File) {
                File imageFile = (File) resultObj;
                if (imageFile.exists()) {
                    try {
                        // The file is opened here, but its contents are read only when the
                        // representation is written.
                        InputStream imageFileStream = new FileInputStream(imageFile);
                        representation = new InputRepresentation(imageFileStream, mediaType);
                    } catch (Exception e) {
                        // A failure to open the file is rethrown as an IllegalArgumentException
                        // that carries the absolute path and the original cause.
                        throw new IllegalArgumentException(resourceManager.getMessage("newFileInputStream.failed", imageFile.getAbsolutePath()), e);
                    }
                }
            } else if (resultObj instanceof URL) {
                URL imageURL = (URL) resultObj;
                InputStream imageURLStream = null;
                try {
                    // openStream connects now; an IOException becomes an IllegalArgumentException
                    // with the URL in its message.
                    imageURLStream = imageURL.openStream();
                } catch (IOException e) {
                    throw new IllegalArgumentException(resourceManager.getMessage("ImageEncoder.toRepresentation.url.openStream.failed", imageURL.toString()), e);
                }
                representation = new InputRepresentation(imageURLStream, mediaType);
            } else if (resultObj instanceof byte[]) {
                byte[] byteImage = (byte[]) resultObj;
                InputStream imageStream = new ByteArrayInputStream(byteImage);
                representation = new InputRepresentation(imageStream, mediaType);
            } else if (resultObj instanceof InputStream) {
                // A stream supplied by the caller is passed through as is, so its current read
                // position decides what is sent.
                representation = new InputRepresentation((InputStream) resultObj, mediaType);
            }
        }
        return representation;
    }

}
