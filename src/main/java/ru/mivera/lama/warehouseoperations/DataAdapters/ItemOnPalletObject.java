/*
 * Carries one item line of a pallet: its identity, name, unit, weight flag, item weight, and
 * planned and actual quantities. Only qtyFact can change after construction, through setQtyFact,
 * and the two Str getters render the quantities as text.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import java.util.Locale;

public class ItemOnPalletObject {

    String itemId;
    String itemName;
    String unit;
    boolean isWeight;
    Double itemWeight;
    Double qtyPlan;
    Double qtyFact;

    /**
     * The argument order differs from the field order: the weight flag and item weight come before
     * the unit.
     */
    public ItemOnPalletObject(String itemId, String itemName, boolean isWeight, Double itemWeight, String unit, Double qtyPlan, Double qtyFact)
    {
        this.itemId = itemId;
        this.itemName = itemName;
        this.isWeight = isWeight;
        this.itemWeight = itemWeight;
        this.unit = unit;
        this.qtyPlan = qtyPlan;
        this.qtyFact= qtyFact;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public boolean getIsWeight() {
        return isWeight;
    }

    public Double getItemWeight() {
        return itemWeight;
    }

    public String getUnit() {
        return unit;
    }

    public Double getQtyPlan() {
        return qtyPlan;
    }

    /**
     * Always uses three decimals with Locale.ROOT, so the separator is a dot whatever the device
     * locale; 2.5 gives "2.500".
     */
    public String getQtyPlanStr() {
        return String.format(Locale.ROOT,"%.3f", qtyPlan);
    }

    public Double getQtyFact() {
        return qtyFact;
    }

    public void setQtyFact(Double qtyFact) {this.qtyFact = qtyFact; }

    /**
     * Uses the same format as getQtyPlanStr, so it reflects the latest value passed to setQtyFact.
     */
    public String getQtyFactStr() {
        return String.format(Locale.ROOT,"%.3f", qtyFact);
    }

}
