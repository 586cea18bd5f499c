/*
 * Callback receiving the chosen country's display name and ISO code.
 */
package app.activity;

public interface OnCountrySelectedListener
{
    void onCountrySelected(String country, String code);
}
