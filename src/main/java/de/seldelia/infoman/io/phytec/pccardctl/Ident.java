package de.seldelia.infoman.io.phytec.pccardctl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Identification of the card in one PC card socket, parsed from the output of
 * <code>pccardctl ident</code>:
 * 
 * <pre>
 * Socket 0:
 *   product info: "Marvell", "802.11 CF", "", ""
 *   manfid: 0x02df, 0x8103
 *   function: 6 (network)
 * Socket 1:
 *   no product info available
 * </pre>
 * 
 * Two idents are equal if their product infos are equal, whatever the socket.
 */
public class Ident {

	/**
	 * Ident of a socket without card (no product info available).
	 */
	public static final Ident SOCKET_EMPTY = new Ident();

	private static final String SOCKET_PREFIX = "Socket";

	private static final String PRODUCT_INFO_PREFIX = "product info:";

	/**
	 * The product info strings, in the order given.
	 */
	private final List productInfos = new ArrayList();

	/**
	 * Parses the output of <code>pccardctl ident</code>.
	 * 
	 * @param output
	 *            standard output of the command
	 * @return one {@link Ident} per socket, in socket order
	 */
	public static List parse(String output) {
		List idents = new ArrayList();
		Ident current = null;
		// "\r\n" are delimiters, not a sequence, so both line endings work and empty lines are
		// skipped.
		StringTokenizer lines = new StringTokenizer(output, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken().trim();
			// Other lines (manfid, function, "no product info available") are ignored, so a socket
			// without a card gets an empty list and equals SOCKET_EMPTY.
			if (line.startsWith(SOCKET_PREFIX)) {
				current = new Ident();
				idents.add(current);
			} else if (line.startsWith(PRODUCT_INFO_PREFIX)) {
				// A product info line before any socket header still yields an ident, so the list
				// is never shorter than the number of product info blocks.
				if (current == null) {
					// output without socket header
					current = new Ident();
					idents.add(current);
				}
				current.productInfos.addAll(parseQuoted(line
						.substring(PRODUCT_INFO_PREFIX.length())));
			}
		}
		return idents;
	}

	/**
	 * Collects the strings in double quotes, empty ones included.
	 * 
	 * @param str
	 *            e.g. <code>"Marvell", "802.11 CF", "", ""</code>
	 * @return the strings without quotes
	 */
	private static List parseQuoted(String str) {
		List result = new ArrayList();
		int start = str.indexOf('"');
		while (start > -1) {
			int end = str.indexOf('"', start + 1);
			// An unmatched final quote ends the scan; the text after it is dropped.
			if (end < 0) {
				break;
			}
			result.add(str.substring(start + 1, end));
			start = str.indexOf('"', end + 1);
		}
		return result;
	}

	/**
	 * @return the product info strings (manufacturer, product name, ...),
	 *         empty for an empty socket
	 */
	public List getProductInfos() {
		return Collections.unmodifiableList(productInfos);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Ident)) {
			return false;
		}
		// Only the product infos count, not the socket. Two sockets holding the same card are
		// equal, and hashCode follows the same rule.
		return productInfos.equals(((Ident) obj).productInfos);
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		return productInfos.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return new ToStringBuilder(this).append("productInfos", productInfos)
				.toString();
	}
}
