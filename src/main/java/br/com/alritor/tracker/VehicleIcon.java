/*
 * Maps each vehicle type to an id, a selector button drawable and a map marker drawable, and looks
 * a type up again from its id or its selector drawable. Each constant adds itself to two static
 * SparseArrays while the enum is being initialized.
 */
package br.com.alritor.tracker;

import android.util.SparseArray;

public enum VehicleIcon {
    CAR(0, R.drawable.select_vehicle_btn_car, R.drawable.carro),
    MOTORCYCLE(1, R.drawable.select_vehicle_btn_motorcycle, R.drawable.moto),
    TRUCK(2, R.drawable.select_vehicle_btn_truck, R.drawable.caminhao),
    TRACTOR(3, R.drawable.select_vehicle_btn_tractor, R.drawable.trator),
    BOAT(4, R.drawable.select_vehicle_btn_boat, R.drawable.barco),
    JETSKI(5, R.drawable.select_vehicle_btn_jet_ski, R.drawable.navio);

    private final int id;
    private final int selectorResId;
    private final int markerResId;
    /**
     * These fields must stay without an initializer: enum constants are built before static
     * initializers run, so put() creates the arrays itself, and an initializer would run after the
     * constructors and empty them.
     */
    private static SparseArray<VehicleIcon> resourcesList;
    private static SparseArray<VehicleIcon> enumList;

    VehicleIcon(int id, int selectorResId, int markerResId) {
        this.id = id;
        this.selectorResId = selectorResId;
        this.markerResId = markerResId;
        put();
    }

    public int getDrawableResId() {
        return selectorResId;
    }

    public int getId() {
        return id;
    }

    public int getMarkerResId() {
        return markerResId;
    }

    private void put() {
        if(resourcesList == null)
            resourcesList = new SparseArray<>();
        resourcesList.put(this.selectorResId, this);

        if(enumList == null)
            enumList = new SparseArray<>();
        enumList.put(this.id, this);
    }

    public static VehicleIcon getVehicleIconFromResId(int resId){
        return resourcesList.get(resId);
    }

    /**
     * Returns null for an id that no constant has, such as 6.
     */
    public static VehicleIcon parse(int id){
        return enumList.get(id);
    }

}
