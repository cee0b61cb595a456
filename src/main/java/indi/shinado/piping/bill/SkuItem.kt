/*
 * Pairs a store SKU with its price as display text.
 */
package indi.shinado.piping.bill

class SkuItem(val sku: String, val price: String)
