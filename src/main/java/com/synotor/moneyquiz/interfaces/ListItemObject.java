package com.synotor.moneyquiz.interfaces;

// An object to be inserted in any list.
public interface ListItemObject {
}
