/*
 * The contract for listing, fetching by id, updating and deleting media groups.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaGroup;

import java.util.List;

public interface MediaGroupService {

    List<MediaGroup> listMediaGroups();

    MediaGroup getMediaGroup(Integer id);

    void editMediaGroup(MediaGroup mediaGroup);

    void deleteMediaGroup(MediaGroup mediaGroup);
}
