/** Stand-in for the kd.bos platform's JoinDataSet: a DataSet join being set up (on ... select ... finish). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final JoinType joinType;

    private final List<String[]> onFields = new ArrayList<>();

    private final List<String> selectNames = new ArrayList<>();

    /** Per selected field: true = from the left DataSet. */
    private final List<Boolean> selectFromLeft = new ArrayList<>();

    private final List<Integer> selectIndexes = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    /**
     * A pair of fields that must be equal; several on(...) calls must all hold.
     */
    public JoinDataSet on(String leftField, String rightField) {
        onFields.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * Output fields, each looked up first in the left DataSet, then in the right one.
     */
    public JoinDataSet select(String[] fields) {
        for (String field : fields) {
            int index = DataSet.indexOf(left.columns(), field, false);
            if (index >= 0) {
                addSelect(field, true, index);
            } else {
                addSelect(field, false, DataSet.indexOf(right.columns(), field, true));
            }
        }
        return this;
    }

    /**
     * Pairs the unread rows of both sides; inner keeps matched pairs, left also keeps unmatched
     * left rows (right fields null).
     */
    public DataSet finish() {
        int[] leftOn = new int[onFields.size()];
        int[] rightOn = new int[onFields.size()];
        for (int i = 0; i < onFields.size(); i++) {
            leftOn[i] = DataSet.indexOf(left.columns(), onFields.get(i)[0], true);
            rightOn[i] = DataSet.indexOf(right.columns(), onFields.get(i)[1], true);
        }
        List<Object[]> rightRows = right.remaining();
        List<Object[]> result = new ArrayList<>();
        for (Object[] leftRow : left.remaining()) {
            boolean matched = false;
            for (Object[] rightRow : rightRows) {
                if (matches(leftRow, rightRow, leftOn, rightOn)) {
                    matched = true;
                    result.add(output(leftRow, rightRow));
                }
            }
            if (!matched && joinType == JoinType.LEFT) {
                result.add(output(leftRow, null));
            }
        }
        left.close();
        right.close();
        return new DataSet(new ArrayList<>(selectNames), result);
    }

    private void addSelect(String name, boolean fromLeft, int index) {
        selectNames.add(name);
        selectFromLeft.add(fromLeft);
        selectIndexes.add(index);
    }

    private Object[] output(Object[] leftRow, Object[] rightRow) {
        Object[] row = new Object[selectNames.size()];
        for (int i = 0; i < row.length; i++) {
            Object[] source = selectFromLeft.get(i) ? leftRow : rightRow;
            row[i] = source == null ? null : source[selectIndexes.get(i)];
        }
        return row;
    }

    private static boolean matches(Object[] leftRow, Object[] rightRow, int[] leftOn, int[] rightOn) {
        for (int i = 0; i < leftOn.length; i++) {
            if (!sameValue(leftRow[leftOn[i]], rightRow[rightOn[i]])) {
                return false;
            }
        }
        return true;
    }

    /**
     * SQL equality: null matches nothing; numbers compare by value, other values by their text.
     */
    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }
}
