package com.torrerio.services.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageParameterObj;

/**
 * Localized messages of one properties bundle (base name such as "resource/rest"), formatted with
 * {@link MessageFormat}. A missing bundle or key gives the key itself. Also serves as the cal10n
 * {@link IMessageConveyor} of the loggers made by {@link LogUtil} (an enum's name is its key).
 */
public class ResourceManager implements IMessageConveyor {

    private final String baseName;

    private volatile ResourceBundle bundle;

    private volatile boolean loaded;

    /**
     * @param baseName bundle base name; "/" and "." both separate its parts
     */
    public ResourceManager(String baseName) {
        this.baseName = baseName == null ? null : baseName.replace('/', '.');
    }

    /**
     * Returns the message of a key, formatted with the arguments ({0}, {1}, ...).
     *
     * @param key message key
     * @param args arguments
     * @return the message, or the key when the bundle has none
     */
    public String getMessage(String key, Object... args) {
        if (key == null) {
            return null;
        }
        ResourceBundle rb = getBundle();
        if (rb == null || !rb.containsKey(key)) {
            return key;
        }
        String pattern = rb.getString(key);
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    @Override
    public <E extends Enum<?>> String getMessage(E key, Object... args) {
        return getMessage(key.name(), args);
    }

    @Override
    public String getMessage(MessageParameterObj mpo) {
        return getMessage(mpo.getKey().name(), mpo.getArgs());
    }

    private ResourceBundle getBundle() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    if (baseName != null) {
                        try {
                            bundle = ResourceBundle.getBundle(baseName, Locale.getDefault(),
                                    ResourceManager.class.getClassLoader());
                        } catch (MissingResourceException e) {
                            bundle = null;
                        }
                    }
                    loaded = true;
                }
            }
        }
        return bundle;
    }
}
