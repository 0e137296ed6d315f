package uk.co.evrato.lvis.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Misc {


    private static DateFormat dateFormat;

    private static DateFormat getDateFormat() {
        if (dateFormat == null) {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(timeZone);
        }
        return dateFormat;
    }

    /**
     * Takes epoch milliseconds and formats them in UTC: 0 gives 1970-01-01T00:00:00Z.
     */
    public static synchronized String getFormattedDate(long date) {
        return getDateFormat().format(new Date(date));
    }


	public static int[] concat(int[] a, int[] b) {
		int aLen = a.length;
		int bLen = b.length;
		int[] c = new int[aLen+bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

    /**
     * Increase indexing for LViS poll param, eg. [0,1] to [1,2]
     *
     * @param index
     */
	public static int[] increaseIndexing(int[] index) {
        int[] result = new int[index.length];
        for (int i = 0; i < index.length; i++) {
            result[i] = index[i] + 1;
        }
        return result;
	}

	/**
	 * A null array is false and an empty array is true. Any negative entry makes it false.
	 */
	public static boolean areValidIndexes(int[] idx) {
		if (idx != null) {
			for (int i = 0; i<idx.length; i++) {
				if (! (idx[i] >=0) ) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the entries sum to at most the maximum. An empty array sums to 0.
	 */
	public static boolean areValidVotes(int[] optionVotes, int maxNumberOfVotes) {
		int voteCount = 0;
		for (int i = 0; i<optionVotes.length; i++) {
			voteCount += optionVotes[i];
		}
		return voteCount <= maxNumberOfVotes ? true : false;
	}

	public static String fixUrl(String url) {
		if (url != null
				&& !url.startsWith("http:")
				&& !url.startsWith("https:")) {
			url = "http:" + url;
		}
		return url;
	}

    private static int sumCounters(int[] votes) {
        return votes != null ? Arrays.stream(votes).sum() : 0;
    }

    /**
     * Percentages summing to 100. Each share is rounded, then nonzero shares are moved by 1 until
     * the total is 100. [1,1,1] gives 33 each (99), and the first gets +1: [34,33,33]. Six equal
     * votes give 17 each (102), and the last two lose 1.
     */
    public static int[] calculatePercentages(int[] votes) {
        Share[] shares = new Share[votes.length];

        // Set initial values and count the sum
        int totalPercentage = 0;
        int totalVotes = sumCounters(votes);

        for (int i = 0; i < shares.length; i++) {
            int percent = 0;
            if (totalVotes != 0) {
                percent = Math.round(votes[i] * 100f / totalVotes);
            }
            shares[i] = new Share(i, votes[i], percent);
            totalPercentage += percent;
        }

        // No percentages at all, nothing to adjust
        if (totalPercentage == 0) {
            totalPercentage = 100;
        }

        // Try to adjust percentages if sum do not equal 100%
        int adjustRemain = 100 - totalPercentage;
        int adjustValue = (adjustRemain > 0 ? 1 : -1);

        final int sign = adjustValue;

        // Sort by votes (descending when adding, ascending when removing) then by original options order
        Arrays.sort(shares, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Share s1 = (Share) o1;
                Share s2 = (Share) o2;

                int dv = s2.votes - s1.votes;
                if (dv != 0) return sign * dv; // Sort by votes...
                return sign * (s1.index - s2.index); // ...then by original order
            }
        });

        // Adjust votes percentages
        int i = 0;
        while (adjustRemain != 0) {
            // Zero-percent shares are skipped, so an option that rounds to 0 never gains a point;
            // past the last share the pass starts again at the first.
            if (shares[i].percent > 0) {
                shares[i].percent += adjustValue;
                adjustRemain -= adjustValue;
            }
            i = (i + 1) % shares.length;
        }

        // Sort back by original order
        Arrays.sort(shares, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Share s1 = (Share) o1;
                Share s2 = (Share) o2;

                return s1.index - s2.index;
            }
        });

        // Set percentages array
        int[] percentages = new int[shares.length];
        for (int k = 0; k < percentages.length; k++) {
            percentages[k] = shares[k].percent;
        }
        return percentages;
    }

    static class Share {
        public int index;
        public int votes;
        public int percent;

        public Share(int index, int votes, int percent) {
            this.index = index;
            this.votes = votes;
            this.percent = percent;
        }
    }
}
