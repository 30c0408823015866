/*
 * Groups VideoBean items under an id and display name. id and groupName are fixed at construction,
 * while the public items list can be replaced or appended to. Both constructors leave items
 * non-null.
 */
package ch.lordaro.mtel.selfcare.data;

import java.util.ArrayList;
import java.util.List;

public class VideoGroupBean {

    public final String id;
    public final String groupName;
    public List<VideoBean> items;

    public VideoGroupBean(String id, String groupName) {
        this.id = id;
        this.groupName = groupName;

        // items is still unassigned at this point, so the check always passes and each group
        // starts with a new empty list.
        if(items == null) {
            items = new ArrayList<>();
        }
    }

    public VideoGroupBean(String id, String groupName, List<VideoBean> items) {
        this.id = id;
        this.groupName = groupName;

        if(items == null) {
            this.items = new ArrayList<>();
        } else {
            // The caller's list is stored, not copied, so later changes through either reference
            // show in both.
            this.items = items;
        }
    }

    public String getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<VideoBean> getItems() {
        return items;
    }

    public void setItems(List<VideoBean> items) { this.items = items; }

    /**
     * If setItems stored null, the bean is dropped without error.
     */
    public void addVideoBeanToList(VideoBean videoBean) {
        if(this.items != null)
            this.items.add(videoBean);
    }


    @Override
    public String toString() {
        return "groupName: " + groupName + ", groupCount: " + items.size();
    }
}
