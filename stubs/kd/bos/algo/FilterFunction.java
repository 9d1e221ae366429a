/** Stand-in for the kd.bos platform's FilterFunction: keeps the DataSet rows it accepts. */
package kd.bos.algo;

public interface FilterFunction {

    boolean test(Row row);
}
