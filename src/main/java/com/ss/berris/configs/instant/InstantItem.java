/*
 * Wraps an optional InstantEntity for a multi-type list, and the type doubles as the view type.
 * Name, description, save, delete and index changes pass through to the entity. For an item built
 * without one they return "" or do nothing.
 */
package com.ss.berris.configs.instant;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import indi.shinado.piping.pipes.impl.action.text.InstantEntity;

/**
 * A row of the instant-run lists: type 1 wraps an InstantEntity, type 0 is the "add" footer.
 */
public class InstantItem implements MultiItemEntity {

    private final int type;
    private final InstantEntity entity;

    /**
     * Any type is accepted here; even type 1 built this way has no entity, so toEntity returns
     * null.
     */
    public InstantItem(int type) {
        this.type = type;
        this.entity = null;
    }

    public InstantItem(InstantEntity entity) {
        this.type = 1;
        this.entity = entity;
    }

    public int getType() {
        return type;
    }

    @Override
    public int getItemType() {
        return type;
    }

    public String getName() {
        return entity == null ? "" : entity.name;
    }

    public String getDescription() {
        return entity == null ? "" : entity.category;
    }

    public InstantEntity toEntity() {
        return entity;
    }

    public void save() {
        if (entity != null) entity.save();
    }

    public void delete() {
        if (entity != null) entity.delete();
    }

    /**
     * Stores the item's position in the user's order.
     */
    public void updateIndex(int index) {
        if (entity == null) return;
        // Saves on every call, so reordering n items writes n times.
        entity.index = index;
        entity.save();
    }
}
