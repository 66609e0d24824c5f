/*
 * Value holder for one impression item: id and timestamp go to Item2, the other fields are kept as
 * given and returned unchanged by the getters.
 */
package com.apptimize;

import java.util.Date;

import org.json.JSONObject;

/** A variant was shown: the code block, the experiment evaluated, the variant and its overrides. */
public class Impression extends Item2 {
    private final String codeBlockId;
    private final Long evaluatingId;
    private final Long variantId;
    /**
     * Stored by reference rather than copied, so changes made through the object passed in still
     * show through getOverrides.
     */
    private final JSONObject overrides;

    public Impression(Long id, Date timestamp, String codeBlockId, Long evaluatingId, Long variantId, JSONObject overrides) {
        super(id, timestamp);
        this.codeBlockId = codeBlockId;
        this.evaluatingId = evaluatingId;
        this.variantId = variantId;
        this.overrides = overrides;
    }

    public String getCodeBlockId() {
        return codeBlockId;
    }

    public Long getEvaluatingId() {
        return evaluatingId;
    }

    public Long getVariantId() {
        return variantId;
    }

    public JSONObject getOverrides() {
        return overrides;
    }
}
