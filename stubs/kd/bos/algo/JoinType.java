/** Stand-in for the kd.bos platform's JoinType: how DataSet.join pairs rows. */
package kd.bos.algo;

public enum JoinType {
    /** Only left rows with a matching right row. */
    INNER,
    /** Every left row; right fields are null where nothing matches. */
    LEFT
}
