/*
 * Holds one scan history entry: product image, product name and date, all as strings. The
 * accessors use camelCase names while the fields keep snake_case names.
 */
package com.taldavia.beston.model;

public class ScanHistory {

    public String getProductImage() {
        return product_image;
    }

    public void setProductImage(String productImage) {
        this.product_image = productImage;
    }

    private String product_image;

    public String getProductName() {
        return product_name;
    }

    public void setProductName(String productName) {
        this.product_name = productName;
    }

    private String product_name;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private String date;
}
