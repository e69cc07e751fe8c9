/*
 * Stores the rate prompt can target; GOOGLEPLAY is the only constant.
 */
package rate.prompt;

public enum StoreType {
    GOOGLEPLAY
}
