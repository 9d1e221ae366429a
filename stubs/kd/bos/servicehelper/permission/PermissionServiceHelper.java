/** Stand-in for the kd.bos platform's PermissionServiceHelper: permission-item upgrades, checked and reported row by row. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    private static final String[] KEYS = {"old entity", "old permission item", "new entity", "new permission item"};

    private PermissionServiceHelper() {
    }

    /**
     * Each row maps {old entity, old permission item} to {new entity, new permission item} (a fifth
     * column is optional). Every row is reported, one line each, in processInfo; the result is ok
     * when every row names all four keys, else the lines of incomplete rows say what is missing.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        boolean ok = true;
        int index = 0;
        for (Object[] row : oldEntPerItem2NewMapList) {
            index++;
            List<String> missing = new ArrayList<>();
            for (int k = 0; k < KEYS.length; k++) {
                if (row == null || row.length <= k || row[k] == null || row[k].toString().trim().isEmpty()) {
                    missing.add(KEYS[k]);
                }
            }
            String line;
            if (missing.isEmpty()) {
                line = "row " + index + ": " + row[0] + "/" + row[1] + " -> " + row[2] + "/" + row[3] + " appended";
            } else {
                ok = false;
                line = "row " + index + ": missing " + String.join(", ", missing);
            }
            processInfo.append(line).append('\n');
        }
        return new PermResult(ok);
    }
}
