/*
 * Base address of the JSON posts API; relative endpoint paths resolve after its trailing slash.
 */
package com.rentazo.lareina.requestImpl;

class Config {

    static final String BASE_URL = "http://radio-station.example/wp-json/posts/";

}
