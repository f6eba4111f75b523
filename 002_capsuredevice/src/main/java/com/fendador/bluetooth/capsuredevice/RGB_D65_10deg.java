package com.fendador.bluetooth.capsuredevice;

/**
 * A measured colour as RGB under illuminant D65 with the 10 degree observer, each part 0 to 255.
 */
public class RGB_D65_10deg {

  public int red;
  public int green;
  public int blue;

  public RGB_D65_10deg(byte red, byte green, byte blue) {
    this.red = red & 0xFF;
    this.green = green & 0xFF;
    this.blue = blue & 0xFF;
  }

}
