/*
 * Checks, with no data store, that ListBookResultProcessor walks the per-member row lists given to
 * init and hands their rows back one by one.
 */
package com.seltera.vfabric.booksdb.storedproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListBookResultProcessorTest {

    /**
     * An empty member is passed over, and the other member's rows come in order, then null.
     */
    @Test
    void handsOnEachMembersRowsInTurn() {
        List<Object> first = Collections.<Object>singletonList("10");
        List<Object> second = Collections.<Object>singletonList("20");
        ListBookResultProcessor processor = new ListBookResultProcessor();
        // The first member's list is empty, so getNextResultRow must loop past it to the second
        // before the first row comes back.
        processor.init(Arrays.asList(Collections.<List<Object>>emptyList(), Arrays.asList(first, second)));

        assertEquals(first, processor.getNextResultRow());
        assertEquals(second, processor.getNextResultRow());
        assertNull(processor.getNextResultRow());
        processor.close();
    }
}
