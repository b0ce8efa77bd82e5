package com.elvetro.nElvetro.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The options of a product and its variants: each option label with its values, the value
 * selected for each label, and the variant that the selection names. The set built last is the
 * one that VariantFragment shows.
 */
public class VariantSet {

    private static VariantSet sCurrent;

    private final Map<String, Map<String, List<Variant.ValuesEncoded>>> mVariantData = new LinkedHashMap<>();
    private final Map<String, Variant.ValuesEncoded> mSelectionConfig = new LinkedHashMap<>();
    private final List<InStore> mInStores = new ArrayList<>();

    /**
     * The selection starts at the values of the given product.
     */
    public VariantSet(Variant variant) {
        for (Variant.ValuesEncoded value : values(variant)) {
            mSelectionConfig.put(value.label, value);
        }
        sCurrent = this;
    }

    public static VariantSet getCurrent() {
        return sCurrent;
    }

    private static List<Variant.ValuesEncoded> values(Variant variant) {
        return variant == null || variant.valuesEncoded == null ? Collections.emptyList() : variant.valuesEncoded;
    }

    private static List<Variant.ValuesEncoded> values(InStore inStore) {
        return inStore.getProduct() == null ? Collections.emptyList() : values(inStore.getProduct().getVariants());
    }

    public void processVariants(List<InStore> inStores) {
        mInStores.addAll(inStores);
        for (InStore inStore : inStores) {
            for (Variant.ValuesEncoded value : values(inStore)) {
                Map<String, List<Variant.ValuesEncoded>> labelValues = mVariantData.get(value.label);
                if (labelValues == null) {
                    labelValues = new LinkedHashMap<>();
                    mVariantData.put(value.label, labelValues);
                }
                List<Variant.ValuesEncoded> list = labelValues.get(value.value);
                if (list == null) {
                    list = new ArrayList<>();
                    labelValues.put(value.value, list);
                }
                list.add(value);
            }
        }
    }

    /**
     * How many labels of the selection hold the same values as the given variant.
     */
    private int matches(InStore inStore) {
        int count = 0;
        for (Variant.ValuesEncoded value : values(inStore)) {
            Variant.ValuesEncoded selected = mSelectionConfig.get(value.label);
            if (selected != null && selected.value.equals(value.value)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The variant whose values are all selected, or null when none is.
     */
    public InStore getSelectedProduct() {
        for (InStore inStore : mInStores) {
            if (matches(inStore) == values(inStore).size()) {
                return inStore;
            }
        }
        return null;
    }

    public Map<String, Map<String, List<Variant.ValuesEncoded>>> getVariantData() {
        return mVariantData;
    }

    /**
     * The values of the label that some variant in stock has.
     */
    public Set<String> getEnabledValues(String label) {
        Set<String> enabled = new HashSet<>();
        for (InStore inStore : mInStores) {
            if (inStore.getAvailability() == null || inStore.getAvailability().getQuantity() > 0) {
                for (Variant.ValuesEncoded value : values(inStore)) {
                    if (value.label.equals(label)) {
                        enabled.add(value.value);
                    }
                }
            }
        }
        return enabled;
    }

    public Map<String, Variant.ValuesEncoded> getSelectionConfig() {
        return mSelectionConfig;
    }

    /**
     * Selects the variant with this value that keeps most of the other selected values, and
     * returns how many labels changed value (0 when no variant has it).
     */
    public int onVariantSelected(String label, String value) {
        InStore best = null;
        for (InStore inStore : mInStores) {
            for (Variant.ValuesEncoded v : values(inStore)) {
                if (v.label.equals(label) && v.value.equals(value) && (best == null || matches(inStore) > matches(best))) {
                    best = inStore;
                }
            }
        }
        int changed = 0;
        if (best != null) {
            changed = values(best).size() - matches(best);
            for (Variant.ValuesEncoded v : values(best)) {
                mSelectionConfig.put(v.label, v);
            }
        }
        return changed;
    }

    public String getSelectedValue(String label) {
        Variant.ValuesEncoded selected = mSelectionConfig.get(label);
        return selected == null ? null : selected.value;
    }

    /**
     * Numbers first, by size, then the other values in alphabetical order.
     */
    public void sort(List<Variant.ValuesEncoded> values) {
        Collections.sort(values, (a, b) -> {
            Double x = number(a.value);
            Double y = number(b.value);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return x != null ? -1 : y != null ? 1 : a.value.compareTo(b.value);
        });
    }

    private static Double number(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
