/*
 * Plain holder for a user's name, picSquare and uid strings, with no ORM mapping.
 */
package com.garvevik.fbalbum.fbdomain;

public class User {
  public String name;
  public String picSquare;
  public String uid;
  public User() {

  }
  public User(String name, String picSquare, String uid) {
    this.name=name;
    this.picSquare = picSquare;
    this.uid = uid;
  }
}
