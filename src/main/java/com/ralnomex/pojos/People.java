/*
 * Holds one search result as plain fields with getters and setters. Nothing is checked or derived
 * here; each value is kept exactly as given.
 */
package com.ralnomex.pojos;

import java.util.ArrayList;

/**
 * One search result: a client with the car the search matched and the client's photos. The
 * profile picture stays null when the client has no photo, so Picasso shows its placeholder.
 */
public class People {
	private String id;
	private String fbid;
	private String email;
	private String name;
	private String surname;
	/**
	 * Kept as the raw text given to setBirthdate; no date parsing happens in this class.
	 */
	private String birthdate;
	private String carid;
	private String plate;
	private String brand;
	private String model;
	private String color;
	private String profile_pic;
	/**
	 * Starts as an empty list, so getPhotos returns a list even when no photos were set, unless
	 * setPhotos was given null.
	 */
	private ArrayList<Image> photos = new ArrayList<Image>();

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setFbid(String fbid) {
		this.fbid = fbid;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getBirthdate() {
		return birthdate;
	}
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}
	public void setCarid(String carid) {
		this.carid = carid;
	}
	public String getPlate() {
		return plate;
	}
	public void setPlate(String plate) {
		this.plate = plate;
	}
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
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getProfile_pic() {
		return profile_pic;
	}
	public void setProfile_pic(String profile_pic) {
		this.profile_pic = profile_pic;
	}
	/**
	 * Returns the held list itself, so changes made through it show in this object and in any
	 * ProfileAdapter built on it.
	 */
	public ArrayList<Image> getPhotos() {
		return photos;
	}
	/**
	 * Replaces the list by reference without copying it; an adapter still holding the old list
	 * keeps showing the old photos.
	 */
	public void setPhotos(ArrayList<Image> photos) {
		this.photos = photos;
	}
}
