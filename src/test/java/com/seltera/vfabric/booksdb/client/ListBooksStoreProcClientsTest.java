/*
 * Captures what two console programs print to standard output, then checks the row counts they
 * report and where an error message appears. Each test runs a main through output, which swaps
 * System.out for a buffer. It then passes the text to counts, which pulls out every reported count
 * in the order printed, for comparison with an expected list.
 */
package com.seltera.vfabric.booksdb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runs each console program's main against the data store's stand-in, with the schema file that
 * the build names, and reads what it prints.
 */
class ListBooksStoreProcClientsTest {

    @Test
    void plainOnAllAndAliasedProcessorCallsCountTheRows() {
        String output = output(() -> ListBooksStoreProcClient.main(new String[0]));
        assertEquals(Arrays.asList(1, 2, 0, 1, 0), counts(output));
        assertTrue(output.contains("Processing time"));
    }

    @Test
    void processorNamedByClassNameIsNotFound() {
        String output = output(() -> ListBooksStoreProcResultProcessorClient.main(new String[0]));
        assertEquals(Arrays.asList(1), counts(output));
        // indexOf gives -1 for missing text, so this fails when the error line is absent, and
        // holds only when it is printed after the count line.
        assertTrue(output.indexOf("ERROR:::ResultProcessor not found") > output.indexOf("count 1"));
    }

    private static String output(Runnable program) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, and the finally block puts the old stream back even if main throws, so
        // later tests print to the console again.
        System.setOut(new PrintStream(buffer, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static List<Integer> counts(String output) {
        List<Integer> counts = new ArrayList<Integer>();
        Matcher count = Pattern.compile("number of records returned: count (\\d+)").matcher(output);
        while (count.find()) {
            counts.add(Integer.parseInt(count.group(1)));
        }
        return counts;
    }
}
