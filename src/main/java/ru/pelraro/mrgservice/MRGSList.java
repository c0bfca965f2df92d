package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * List counterpart of MRGSMap: what MRGSJson gives for arrays and what MRGSArchive keeps.
 */
public class MRGSList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public MRGSList() {
    }

    public MRGSList(int capacity) {
        super(capacity);
    }
}
