package com.taldavia.beston.model;

/**
 * A product's brand. No member of it is read yet.
 */
public class Brand {
}
