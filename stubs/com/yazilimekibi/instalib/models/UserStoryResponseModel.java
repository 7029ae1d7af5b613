// Stands in for the com.yazilimekibi.instalib library: a user's current stories.
package com.yazilimekibi.instalib.models;

import java.util.List;

public class UserStoryResponseModel {
    private List<StoryItemModel> items;
    public List<StoryItemModel> getItems() { return items; }
    public void setItems(List<StoryItemModel> v) { items = v; }
}
