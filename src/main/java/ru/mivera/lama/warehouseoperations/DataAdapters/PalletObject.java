/*
 * Holds one pallet: its barcode, its item, its weight kept as text, a quantity type and a flag
 * telling whether it was in a batch. Every field is set in the constructor and exposed through
 * getters only.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;

public class PalletObject {

    String barcode;
    String weight;
    String item;
    ComplexTypes.qtyType qtyType;
    boolean wasInBatch;

    /**
     * The item argument comes before weight, the reverse of the field order, so callers must pass
     * them in that order.
     */
    public PalletObject(String barcode, String item, String weight, ComplexTypes.qtyType qtyType, boolean wasInBatch) {
        this.barcode = barcode;
        this.weight = weight;
        this.item = item;
        this.qtyType = qtyType;
        this.wasInBatch = wasInBatch;
    }


    public String getBarcode() {
        return barcode;
    }

    public String getItem() {
        return item;
    }

    public String getWeight() {
        return weight;
    }

    public ComplexTypes.qtyType getQtyType() {
        return qtyType;
    }

    public boolean getWasInBatch() {
        return wasInBatch;
    }
}
