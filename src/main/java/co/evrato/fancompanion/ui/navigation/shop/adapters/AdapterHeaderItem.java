package co.evrato.fancompanion.ui.navigation.shop.adapters;

/**
 * The header row of the shop's list.
 */
public class AdapterHeaderItem extends BaseProductAdapterItem {
}
