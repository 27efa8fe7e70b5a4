package com.torrerio.services.rest.plugin;

import freemarker.template.TemplateMethodModelEx;

import java.util.List;
import java.util.Locale;

/**
 * Plugin FreeMarker variable: shout(x) gives x in upper case.
 */
public class ShoutMethod implements TemplateMethodModelEx {

    @Override
    public Object exec(List arguments) {
        // Extra arguments are ignored. Locale.ROOT keeps the result independent of the default
        // locale.
        return String.valueOf(arguments.get(0)).toUpperCase(Locale.ROOT);
    }
}
