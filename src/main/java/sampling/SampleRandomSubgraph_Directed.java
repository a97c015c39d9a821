/*
 * Reads a directed edge list, draws a forest-fire sample of at most k nodes, builds the subgraph
 * those nodes induce with each node renumbered from 0, and writes that subgraph and the old-to-new
 * id mapping to two files. main parses the flags, then calls loadGraph, forestFireSampling and
 * printSubgraph in that order. loadGraph gives every endpoint an adjacency map, even a node with
 * no out-edges. forestFireSampling fills the subgraph and mapping maps that main creates empty,
 * and printSubgraph writes those same maps.
 */
package sampling;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

public class SampleRandomSubgraph_Directed {

	public static void main(String[] args) throws IOException {
		int k = 30000;
		double pFF=0.2;
		
		String input=" ";

		if (args.length == 0) {
			printUsage();
			return;
		}

		// Each flag consumes the next argument as its value, and unrecognised arguments are
		// ignored; a flag given as the last argument reads past the array and throws.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("--help")) {
				printUsage();
				return;
			}
			if (args[i].equals("-i")) {
				input = args[i + 1];
				i++;
			} 
			if (args[i].equals("-n")) {
				k = Integer.parseInt(args[i + 1]);
				i++;
			} 
			if (args[i].equals("-p")) {
				pFF = Double.parseDouble(args[i + 1]);
				if (pFF<0 || pFF>1) {
					printUsage();
					throw new RuntimeException("Check value of p");
				}
				i++;
			} 
		}

		Map<Integer, Map<Integer, Double>> graph = loadGraph(input);
		Map<Integer, Map<Integer, Double>> subgraph = new HashMap<Integer, Map<Integer, Double>>();
		Map<Integer, Integer> sampledNodesAndMapping = new HashMap<Integer, Integer>();
		
		forestFireSampling(input, graph, subgraph, sampledNodesAndMapping, k, pFF);
		
		String suffix= "FF";

		printSubgraph(input, suffix, subgraph, sampledNodesAndMapping, k);

	}

	static void printUsage() {
		System.out.println("* Forest Fire Sampling Directed Networks*");
		System.out.println("-i <input_graph> -p <parameterFF> -n <number_of_nodes>");
		System.out.println("Input graph Format: each line represents a directed link (SourceId DestinationId [Weight]*)");
		System.out.println("0<=parameterFF<=1    Default 0.2");
		System.out.println("The program will produce a sample of the original network with [n] nodes");
		System.out.println("The output graph will be found in [input]_reduced-FF[n]");
		System.out.println("The mapping original node id --> new id will be found in [input]_reduced-FF[n]_MAPPING");
		System.out.println("*END*");
	}
	

	public static Map<Integer, Map<Integer, Double>> loadGraph(String input)
			throws IOException {
	
		BufferedReader br = new BufferedReader(new FileReader(input));
		String line = br.readLine();
		int i, j;
		System.out.println("Loading graph...");
		Map<Integer, Map<Integer, Double>> graph = new HashMap<Integer, Map<Integer, Double>>();
		int edges = 0;
		while (line != null) {
			// A line whose first two tokens are not integers is skipped, an optional third token
			// is the weight (0 when absent), and a non-numeric third token throws out of the
			// method.
			StringTokenizer st = new StringTokenizer(line, " ,;\t");
			try {
				i = Integer.parseInt(st.nextToken());
				j = Integer.parseInt(st.nextToken());
			} catch (Exception e) {
				System.out.println("Skipping line: " + line);
				line = br.readLine();
				continue;
			}

			double p = 0;
			if (st.hasMoreTokens()) {
				p = Double.parseDouble(st.nextToken());
			}
			if (!graph.containsKey(i)) {
				graph.put(i, new HashMap<Integer, Double>());
			}
			if (!graph.containsKey(j)) {
				graph.put(j, new HashMap<Integer, Double>());
			}
			// A repeated source/target pair overwrites the earlier weight and is counted once.
			if (graph.get(i).put(j, p) == null) {
				edges++;
			}
			line = br.readLine();
		}
		br.close();
		System.out.println("Network Loaded! (n=" + graph.size() + ", m=" + edges
				+ ")");
		return graph;
	}


	/**
	 * Grows the sample breadth-first from random seeds, then renumbers the sampled nodes into
	 * subgraph and sampledNodesAndMapping, which the caller must pass in empty.
	 */
	public static void forestFireSampling(String input,
			Map<Integer, Map<Integer, Double>> graph,
			Map<Integer, Map<Integer, Double>> subgraph, Map<Integer, Integer> sampledNodesAndMapping, int k,
			double pFF)
			throws IOException {

		Collection<Integer> graphNodes = graph.keySet();
		System.out.print("Performing FF sampling...");
		
		// x is uniform in 1..n and the iterator advances x times, so the seed is the x-th key in
		// hash order; with n=5 and a random value of 0.43, x=3 and the third key is chosen.
		int x = (int) (Math.random() * graph.size()) + 1;
		int seed = -1;
		Iterator<Integer> it = graph.keySet().iterator();
		for (int count = 0; count < x && it.hasNext(); count++) {
			seed = it.next();
		}
		Collection<Integer> sampled = new HashSet<Integer>();
		sampled.add(seed);
		LinkedList<Integer> q = new LinkedList<Integer>();
		q.add(seed);
		// Ends with min(k, n) nodes; when the queue empties before that, the rest of the fire is
		// unreachable, so a fresh unsampled node restarts it.
		while (sampled.size() < k && sampled.size() < graph.size()) {
			if (q.isEmpty()) {
				seed = sampleNewSeed(graphNodes, sampled);
				sampled.add(seed);
				q.add(seed);
				continue;
			}
			int u = q.pollFirst();
			Map<Integer, Double> uNeighbors = graph.get(u);

			// Two passes count and then collect the out-neighbours not yet sampled, so the array
			// is sized exactly.
			int nonVisitedNeighbors = 0;
			for (int v : uNeighbors.keySet()) {
				if (!sampled.contains(v)) {
					nonVisitedNeighbors++;
				}
			}
			int[] array = new int[nonVisitedNeighbors];
			int i = 0;
			for (int v : uNeighbors.keySet()) {
				if (!sampled.contains(v)) {
					array[i] = v;
					i++;
				}
			}
			if (array.length > 0) {
				//pick a geometric # of neighbors to sample
				int neighborsToSample = array.length;
				// With success probability 1-pFF the mean burn count is 1/(1-pFF), for example
				// 1.25 at pFF=0.2, and it is capped at the number of unvisited neighbours.
				int n = getGeometricRandomNumber(1.0 - pFF);
				if (n < neighborsToSample) {
					neighborsToSample = n;
				}
				//ensure that you don't go over K sampled nodes
				if (sampled.size() + neighborsToSample > k) {
					neighborsToSample = k - sampled.size();
				}
				// Shuffling first makes the leading neighborsToSample entries a uniformly random
				// subset.
				knuthShuffle(array);
				// visit v nodes and mark them as sampled
				for (int j = 0; j < neighborsToSample; j++) {
					sampled.add(array[j]);
					q.add(array[j]);
				}
			}
		}
		System.out.println("DONE!");
		System.out.print("Building induced subgraph...");
		//build subgraph reindexing each sampled node with a different progressive ID
		int edges = 0;
		int mapping = 0;
		// Ids are assigned only when a node first appears on an edge between two sampled nodes, so
		// a sampled node with no such edge is left out of both maps.
		for (int u : graph.keySet()) {
			if (sampled.contains(u)) {
				Map<Integer, Double> neighbors = graph.get(u);
				for (int v : neighbors.keySet()) {
					if (sampled.contains(v)) {
						double p = neighbors.get(v);
						if(!sampledNodesAndMapping.containsKey(u)){
							sampledNodesAndMapping.put(u, mapping );
							subgraph.put(mapping, new HashMap<Integer, Double>());
							mapping++;
						}
						if(!sampledNodesAndMapping.containsKey(v)){
							sampledNodesAndMapping.put(v, mapping );
							subgraph.put(mapping, new HashMap<Integer, Double>());
							mapping++;
						}
						int uMap = sampledNodesAndMapping.get(u);
						int vMap = sampledNodesAndMapping.get(v);
						subgraph.get(uMap).put(vMap, p);
						edges++;
					}
				}
			}
		}
		System.out.println("DONE! (n=" + subgraph.size() + ", m="
				+ edges + ")");
	
	}

	/**
	 * For input "g.txt", suffix "FF" and k=500, the files are "g.txt_reduced-FF500" and
	 * "g.txt_reduced-FF500_MAPPING".
	 */
	private static void printSubgraph(String input,  String suffix,
			Map<Integer, Map<Integer, Double>> subgraph,
			Map<Integer, Integer> sampledNodesAndMapping, int k)
			throws IOException {

		System.out.print("Printing subgraph...");
		String outputMapping = input + "_reduced-" + suffix + k + "_MAPPING";
		String output = input + "_reduced-" + suffix + k;
		BufferedWriter bw = new BufferedWriter(new FileWriter(output));
		for (int u : subgraph.keySet()) {
			Map<Integer, Double> n = subgraph.get(u);
			for (int v : n.keySet()) {
				Double value = n.get(v);

				// A zero weight, which is also the loader's default, is written as a two-column
				// line, so unweighted input stays unweighted.
				if (value == null || value == 0) {
					bw.write(u + "\t" + v);
				} else {
					bw.write(u + "\t" + v + "\t" + value);
				}
				bw.newLine();
			}
		}
		bw.flush();
		bw.close();
		bw = new BufferedWriter(new FileWriter(outputMapping));
		for (int x : sampledNodesAndMapping.keySet()) {
			bw.write(x + "\t" + sampledNodesAndMapping.get(x));
			bw.newLine();
		}
		bw.flush();
		bw.close();
		System.out.println("DONE!");
	}

	/**
	 * For each position l, it swaps with a uniform j in 0..l (Fisher–Yates), so every permutation
	 * is equally likely.
	 */
	private static void knuthShuffle(int[] v) {
		int j;
		int tmp;
		for (int l = 1; l < v.length; l++) {
			tmp = v[l];
			j = (int) (Math.random() * (l + 1));
			if (j > l) {
				throw new RuntimeException(
						"ERROR: j cannot be greater than i---j=" + j + " ," + l);
			}
			v[l] = v[j];
			v[j] = tmp;
		}
	}

	/**
	 * Inverse-transform draw of the number of trials up to the first success; with p=0.8 and
	 * c=0.9, log(0.1)/log(0.2) is about 1.43, which rounds up to 2.
	 */
	private static int getGeometricRandomNumber(double p) {
		if (p == 1) {
			return 1;
		}
		// p = 0 (pFF = 1) burns every unvisited neighbour.
		if (p == 0) {
			return Integer.MAX_VALUE;
		}
		double c = Math.random();
		double r = Math.log(1 - c) / Math.log(1 - p);
		return (int) Math.ceil(r);
	}

	/**
	 * Rebuilds the unsampled set on each call at O(n) cost, then picks its x-th element as in the
	 * first seed choice; callers reach it only while some node is unsampled, so the set is
	 * non-empty.
	 */
	private static int sampleNewSeed(Collection<Integer> graphNodes,
			Collection<Integer> sampled) {
		Collection<Integer> nonSampled = new HashSet<Integer>();
		for (int x : graphNodes) {
			if (!sampled.contains(x)) {
				nonSampled.add(x);
			}
		}
		int x = (int) (Math.random() * nonSampled.size()) + 1;
		int seed = -1;
		Iterator<Integer> it = nonSampled.iterator();
		for (int count = 0; count < x && it.hasNext(); count++) {
			seed = it.next();
		}
		return seed;
	}

}
