/*
 * Plain serializable holder for one radio station's id, title, image, stream URL, two type strings
 * and text. It has only getters and setters, with no validation or defaults.
 */
package com.allania.fmradio.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape. Adding or
 * renaming fields makes earlier serialized forms unreadable.
 */
public class Radio implements Serializable {
    private int id;
    /**
     * Each string stays null and id stays 0 until its setter runs.
     */
    private String radio_title, radio_img, radio_url, radio_type, type;
    private String radio_text;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRadio_title() {
        return radio_title;
    }

    public void setRadio_title(String radio_title) {
        this.radio_title = radio_title;
    }

    public String getRadio_img() {
        return radio_img;
    }

    public void setRadio_img(String radio_img) {
        this.radio_img = radio_img;
    }

    public String getRadio_url() {
        return radio_url;
    }

    public void setRadio_url(String radio_url) {
        this.radio_url = radio_url;
    }

    public String getRadio_type() {
        return radio_type;
    }

    public void setRadio_type(String radio_type) {
        this.radio_type = radio_type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRadio_text() {
        return radio_text;
    }

    public void setRadio_text(String radio_text) {
        this.radio_text = radio_text;
    }
}
