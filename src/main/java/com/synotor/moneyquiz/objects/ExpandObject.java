/*
 * Marker list item with no data, so lists can hold an expand row among other items.
 */
package com.synotor.moneyquiz.objects;

import com.synotor.moneyquiz.interfaces.ListItemObject;

public class ExpandObject implements ListItemObject {}
