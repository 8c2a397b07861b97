/*
 * Optional device description passed to LSAPAPI.init and initservice, holding model, size,
 * resolution, brand and chip. Every field starts as an empty string, so getters return "" rather
 * than null until a setter changes them. The preset Init methods in LSAPAPI pass null instead of
 * an instance.
 */
package com.wellemex.data;

public class LSAPDeviceInfo {

    private String Model ="";           //机型
    private String Size = "";           //尺寸
    private String Resolution = "";     //分辨率
    private String Brand = "";          //品牌
    private String Chip = "";           //芯片

    public  LSAPDeviceInfo (){

    }

    public String getBrand() {
        return Brand;
    }

    public void setBrand(String brand) {
        Brand = brand;
    }

    public String getChip() {
        return Chip;
    }

    public void setChip(String chip) {
        Chip = chip;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getResolution() {
        return Resolution;
    }

    public void setResolution(String resolution) {
        Resolution = resolution;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }
}
