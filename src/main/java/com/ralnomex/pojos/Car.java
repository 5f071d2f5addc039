package com.ralnomex.pojos;

/**
 * One "brand;model" row of the assets' cars.csv.
 */
public class Car {
	private String brand;
	private String model;

	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
}
