package com.syledex.enums;

/**
 * Enum for config templates
 */
public enum SyledexConfigTemplate {
    /**
     * fromKey checks keys in a fixed order and returns the first match, so every key must stay
     * unique.
     */
    ALL("all"),
    PDF_OPTIMIZED("pdf_optimized"),
    QR("qr"),
    RETAIL_1D("retail_1d"),
    INDUSTRIAL_1D("industrial_1d"),
    ALL_2D("all_2d"),
    DPM("dpm"),
    VIN("vin"),
    DOTCODE("dotcode"),
    ALL_1D("all_1d"),
    MRZ("mrz"),
    GALLERY_SCAN("gallery_scan"),
    COMPOSITE("composite"),
    POSTAL_CODES("postal_codes"),
    AR("ar");

    private final String key;

    /**
     * Initializes a new instance of the SyledexConfigTemplate enum.
     *
     * @param key The string key associated with the configuration template.
     */
    SyledexConfigTemplate(String key) {
        this.key = key;
    }

    /**
     * Returns the corresponding SyledexConfigTemplate for the specified
     * key.
     *
     * @param key The key associated with a configuration template.
     * @return The corresponding SyledexConfigTemplate for the given key.
     */
    public static SyledexConfigTemplate fromKey(String key) {
        // The constant's key is the receiver of equals, so a null argument matches nothing and
        // does not throw.
        if (ALL.key.equals(key)) {
            return ALL;
        } else if (PDF_OPTIMIZED.key.equals(key)) {
            return PDF_OPTIMIZED;
        } else if (QR.key.equals(key)) {
            return QR;
        } else if (RETAIL_1D.key.equals(key)) {
            return RETAIL_1D;
        } else if (INDUSTRIAL_1D.key.equals(key)) {
            return INDUSTRIAL_1D;
        } else if (ALL_2D.key.equals(key)) {
            return ALL_2D;
        } else if (DPM.key.equals(key)) {
            return DPM;
        } else if (VIN.key.equals(key)) {
            return VIN;
        } else if (DOTCODE.key.equals(key)) {
            return DOTCODE;
        } else if (MRZ.key.equals(key)) {
            return MRZ;
        } else if (GALLERY_SCAN.key.equals(key)) {
            return GALLERY_SCAN;
        } else if (ALL_1D.key.equals(key)) {
            return ALL_1D;
        } else if (COMPOSITE.key.equals(key)) {
            return COMPOSITE;
        } else if (POSTAL_CODES.key.equals(key)) {
            return POSTAL_CODES;
        } else if (AR.key.equals(key)) {
            return AR;
        } else {
            // Unknown and null keys both return null, so callers must check the result before
            // using it.
            return null;
        }
    }

    /**
     * Returns the key associated with the configuration template.
     *
     * @return The key associated with the configuration template.
     */
    public String getKey() {
        // This is the lowercase key string that fromKey accepts, not the constant's name().
        return key;
    }
}
