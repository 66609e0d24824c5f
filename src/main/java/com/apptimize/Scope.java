/*
 * Names fixed groups of attribute categories: ALL covers DEFAULT and INTERNAL, APP only DEFAULT,
 * and INTERNAL only INTERNAL.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A set of attribute categories read together. */
public enum Scope {
    ALL(Category.DEFAULT, Category.INTERNAL),
    APP(Category.DEFAULT),
    INTERNAL(Category.INTERNAL);

    private final List<Category> categories;

    Scope(Category... categories) {
        // The list is unmodifiable, so getCategories callers cannot alter a constant's shared
        // list.
        this.categories = Collections.unmodifiableList(Arrays.asList(categories));
    }

    public List<Category> getCategories() {
        return categories;
    }
}
