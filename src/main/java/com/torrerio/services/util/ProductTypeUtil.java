package com.torrerio.services.util;

/**
 * Edition of the product that hosts the REST layer, read from the system property "productType".
 */
public final class ProductTypeUtil {

    private static final String PRODUCT_TYPE_PROPERTY = "productType";

    /**
     * Product editions.
     */
    public enum ProductType {
        Server, Portal
    }

    private ProductTypeUtil() {
    }

    /**
     * @return the edition named by the system property "productType" (case ignored), else {@link ProductType#Server}
     */
    public static ProductType getProductType() {
        String name = System.getProperty(PRODUCT_TYPE_PROPERTY);
        if (name != null) {
            for (ProductType type : ProductType.values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return ProductType.Server;
    }

    /**
     * @return whether the product is the portal edition
     */
    public static boolean isPortal() {
        return getProductType() == ProductType.Portal;
    }
}
