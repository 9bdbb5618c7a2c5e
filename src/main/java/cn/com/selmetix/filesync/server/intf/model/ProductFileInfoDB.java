package cn.com.selmetix.filesync.server.intf.model;

/**
 * The stored record of a product file that a ProductFileInfoLog entry may carry. No caller reads
 * its contents.
 */
public class ProductFileInfoDB {
}
