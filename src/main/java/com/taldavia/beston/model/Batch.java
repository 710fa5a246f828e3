/*
 * Plain data holder for one product batch: its number, QR code text and image, numeric id,
 * manufacture and recall dates, and the Product it belongs to. Every field has a matching getter
 * and setter, and nothing is validated or derived.
 */
package com.taldavia.beston.model;

public class Batch {

    String batch_number;

    String qr_code;
    String qr_code_image;
    Integer id;

    /**
     * Dates, like recalled_date below, stay as strings exactly as set; this class never parses
     * them.
     */
    String manufacture_date;

    public String getRecalled_date() {
        return recalled_date;
    }

    public void setRecalled_date(String recalled_date) {
        this.recalled_date = recalled_date;
    }

    String recalled_date;

    public String getManufacture_date() {
        return manufacture_date;
    }

    public void setManufacture_date(String manufacture_date) {
        this.manufacture_date = manufacture_date;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getQr_code_image() {
        return qr_code_image;
    }

    public void setQr_code_image(String qr_code_image) {
        this.qr_code_image = qr_code_image;
    }

    public String getQr_code() {
        return qr_code;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * The setter stores the Product reference as given, without copying it.
     */
    Product product;

    public String getBatch_number() {
        return batch_number;
    }

    public void setBatch_number(String batch_number) {
        this.batch_number = batch_number;
    }

}
