/*
 * Tests a directed forest-fire sampler mainly by running its main entry point on small graph files
 * in a temporary folder, then reading back the edge file written beside the input (suffix
 * "_reduced-FF" plus the sample size) and its "_MAPPING" companion. Standard output is swapped for
 * an in-memory buffer before each test and restored after, so usage and progress messages can be
 * asserted. The last two tests call loadGraph, and one of them forestFireSampling, directly.
 */
package sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleRandomSubgraph_DirectedTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureOutput() {
		stdout = System.out;
		// Autoflush makes each println reach the buffer, so out.toString() sees it without an
		// explicit flush.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput() {
		// Restoring the saved stream keeps later tests and JUnit's own output on the real console.
		System.setOut(stdout);
	}

	private String writeGraph(String... lines) throws IOException {
		File f = folder.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	private List<String> read(String path) throws IOException {
		return Files.readAllLines(new File(path).toPath());
	}

	@Test
	public void usageWithoutArgumentsOrWithHelpReadsAndWritesNothing() throws IOException {
		SampleRandomSubgraph_Directed.main(new String[0]);
		String input = writeGraph("1 2");
		SampleRandomSubgraph_Directed.main(new String[] { "-i", input, "--help" });
		String printed = out.toString();
		// A split limit of -1 keeps trailing empty pieces, so pieces minus one is the number of
		// *END* markers: one usage text per call.
		assertEquals(2, printed.split("\\*END\\*", -1).length - 1);
		assertTrue(printed.contains("-i <input_graph>"));
		assertFalse(printed.contains("Loading graph"));
		// 30000 is the default n, so this is the file a sampling run would have written.
		assertFalse(new File(input + "_reduced-FF30000").exists());
	}

	@Test
	public void pOutsideZeroToOneFailsBeforeReadingTheGraph() throws IOException {
		try {
			// The file does not exist, so getting the p message proves p is checked before the
			// graph is opened.
			SampleRandomSubgraph_Directed.main(new String[] { "-i", "no-such-file", "-p", "1.5" });
			fail();
		} catch (RuntimeException e) {
			assertEquals("Check value of p", e.getMessage());
		}
		assertTrue(out.toString().contains("Forest Fire Sampling"));
	}

	@Test
	public void samplingWritesExactlyNNodesWhoseEdgesAreInputEdges() throws IOException {
		// A complete directed graph on 8 nodes, so every sampled node has an induced edge; edges
		// from a lower to a higher id are weighted.
		String[] lines = new String[56];
		int l = 0;
		for (int u = 1; u <= 8; u++) {
			for (int v = 1; v <= 8; v++) {
				if (u != v) {
					// For example u=2, v=5 gives "2,5,25" and u=5, v=2 gives "5;2", so all 56
					// edges load only if both separators are accepted.
					lines[l++] = u < v ? u + "," + v + "," + (u * 10 + v) : u + ";" + v;
				}
			}
		}
		String input = writeGraph(lines);
		SampleRandomSubgraph_Directed.main(new String[] { "-i", input, "-n", "5" });
		Map<Integer, Integer> original = new HashMap<Integer, Integer>();
		for (String line : read(input + "_reduced-FF5_MAPPING")) {
			String[] t = line.split("\t");
			// Mapping lines are original id, tab, new id; keying by new id translates output edges
			// back.
			original.put(Integer.parseInt(t[1]), Integer.parseInt(t[0]));
		}
		assertEquals(5, original.size());
		List<String> edges = read(input + "_reduced-FF5");
		// Any 5 nodes of a complete directed graph induce 5 × 4 = 20 edges.
		assertEquals(20, edges.size());
		for (String line : edges) {
			String[] t = line.split("\t");
			int u = original.get(Integer.parseInt(t[0]));
			int v = original.get(Integer.parseInt(t[1]));
			if (u < v) {
				assertEquals(3, t.length);
				// Compared as a double, since the weight may be printed as "25.0".
				assertEquals(u * 10 + v, Double.parseDouble(t[2]), 0);
			} else {
				assertEquals(2, t.length);
			}
		}
		// The default n of 30000 exceeds the 8 nodes, so the whole graph is taken.
		SampleRandomSubgraph_Directed.main(new String[] { "-i", input });
		assertEquals(56, read(input + "_reduced-FF30000").size());
	}

	@Test
	public void pOfOneBurnsAlongTheWholeCycle() throws IOException {
		String[] lines = new String[40];
		for (int u = 0; u < 40; u++) {
			// The modulo closes the cycle with the edge 39 → 0.
			lines[u] = u + " " + (u + 1) % 40;
		}
		String input = writeGraph(lines);
		SampleRandomSubgraph_Directed.main(new String[] { "-i", input, "-n", "20", "-p", "1" });
		// Twenty consecutive cycle nodes are joined by 19 edges.
		assertEquals(19, read(input + "_reduced-FF20").size());
	}

	@Test
	public void loadGraphSkipsNonEdgeLinesAndKeepsTargetsAndWeights() throws IOException {
		Map<Integer, Map<Integer, Double>> graph = SampleRandomSubgraph_Directed.loadGraph(writeGraph(
				"source target weight", "", "1 2 0.5", "1\t2\t0.7", "2 3", "x 4"));
		// The header, the blank line and "x 4" are skipped; node 3 exists only as a target.
		assertEquals(3, graph.size());
		// The repeated 1 → 2 edge keeps the later weight, and m=2 counts it once.
		assertEquals(0.7, graph.get(1).get(2), 0);
		// A line without a weight stores 0.
		assertEquals(0, graph.get(2).get(3), 0);
		assertTrue(graph.get(3).isEmpty());
		assertTrue(out.toString().contains("Skipping line: x 4"));
		assertTrue(out.toString().contains("(n=3, m=2)"));
	}

	@Test
	public void forestFireSamplingAlwaysStartsFromANodeOfTheGraph() throws IOException {
		// Every node has at most one out-link, so the fire dies out at once and restarts often.
		Map<Integer, Map<Integer, Double>> graph = SampleRandomSubgraph_Directed.loadGraph(writeGraph(
				"1 2", "3 4", "5 6"));
		// Many runs give the random start and restart choices a chance to pick a node outside the
		// graph.
		for (int run = 0; run < 300; run++) {
			Map<Integer, Map<Integer, Double>> subgraph = new HashMap<Integer, Map<Integer, Double>>();
			Map<Integer, Integer> mapping = new HashMap<Integer, Integer>();
			SampleRandomSubgraph_Directed.forestFireSampling("", graph, subgraph, mapping, 5, 1);
			assertTrue(graph.keySet().containsAll(mapping.keySet()));
		}
	}
}
