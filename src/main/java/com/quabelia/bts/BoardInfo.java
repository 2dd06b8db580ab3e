package com.quabelia.bts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The JTAG devices of the main board.
 */
public class BoardInfo {
    private final List<DeviceInfo> maxInfoArray = new ArrayList<>();

    public BoardInfo(String[] devicePaths) {
        for (String path : devicePaths) {
            if (SysConService.DeviceType.MAX.isTypeOf(path)) {
                maxInfoArray.add(new DeviceInfo(path));
            }
        }
        // Sorted by the number after '@', so index order holds whatever order the server lists the
        // paths in.
        maxInfoArray.sort(Comparator.comparingInt(DeviceInfo::getDeviceIndex));
    }

    /**
     * The MAX devices, in index order.
     */
    public List<DeviceInfo> getMaxInfoArray() {
        return maxInfoArray;
    }
}
