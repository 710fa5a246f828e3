/*
 * Product record with id, pack size, image URL, serving figures, quantity, price, group, category,
 * Brand and a list of review Comments. All numeric-looking values are kept as unconverted strings.
 * The copy constructor reads another Product through its getters. getReviews creates an empty list
 * on first read, so callers never get null from it.
 */
package com.taldavia.beston.model;

import java.util.ArrayList;

public class Product {

    public Product() {
    }

    /**
     * Copies field references, not contents, so the Brand and the reviews list are shared with the
     * source. Because getReviews fills a null list, copying a Product whose reviews were null
     * gives the source a new empty list that both objects then share. Adding a review through one
     * object then shows in the other.
     */
    public Product(Product product) {
        this.id = product.getId();
        this.unit_size_kg = product.getUnit_size_kg();
        this.product_image_url = product.getProduct_image_url();
        this.serves_per_pack = product.getServes_per_pack();
        this.serves_size = product.getServes_size();
        this.quantity = product.getQuantity();
        this.price_china = product.getPrice_china();
        this.product_group = product.getProduct_group();
        this.product_category = product.getProduct_category();
        this.brand = product.getBrand();
        this.reviews = product.getReviews();
    }

    private String id;
    private String unit_size_kg;

    public String getProduct_image_url() {
        return product_image_url;
    }

    public void setProduct_image_url(String product_image_url) {
        this.product_image_url = product_image_url;
    }

    public String getServes_per_pack() {
        return serves_per_pack;
    }

    public void setServes_per_pack(String serves_per_pack) {
        this.serves_per_pack = serves_per_pack;
    }

    public String getServes_size() {
        return serves_size;
    }

    public void setServes_size(String serves_size) {
        this.serves_size = serves_size;
    }

    private String product_image_url;
    private String serves_per_pack;
    private String serves_size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnit_size_kg() {
        return unit_size_kg;
    }

    public void setUnit_size_kg(String unit_size_kg) {
        this.unit_size_kg = unit_size_kg;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    private String quantity;

    public String getPrice_china() {
        return price_china;
    }

    public void setPrice_china(String price_china) {
        this.price_china = price_china;
    }

    private String price_china;

    public String getProduct_group() {
        return product_group;
    }

    public void setProduct_group(String product_group) {
        this.product_group = product_group;
    }

    private String product_group;

    public String getProduct_category() {
        return product_category;
    }

    public void setProduct_category(String product_category) {
        this.product_category = product_category;
    }

    private String product_category;

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    private Brand brand;

    /**
     * Creates and stores the list lazily, so the returned list is the live field and changes to it
     * persist; setReviews(null) makes it be recreated on the next read.
     */
    public ArrayList<Comment> getReviews() {
        if (this.reviews == null) this.reviews = new ArrayList<>();
        return reviews;
    }

    public void setReviews(ArrayList<Comment> comments) {
        this.reviews = comments;
    }

    private ArrayList<Comment> reviews;
}
