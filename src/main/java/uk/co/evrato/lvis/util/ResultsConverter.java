/*
 * Turns raw vote counters into JSON result arrays whose shape depends on the poll type.
 * Percentages are whole numbers from Misc.calculatePercentages, adjusted so a set of them adds up
 * to 100. The per-source method wraps each source's results with the source name and its voter
 * count.
 */
package uk.co.evrato.lvis.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

public class ResultsConverter {

    /**
     * Transforms the counters into a result for each option (accepts emo and powerbar as well)
     *
     * @param type      The type of the poll for example "dpoll" etc.
     * @param counters  The raw vote counters
     * @return The results, in JSON array format
     */
    public static JsonArray countersToResults(String type, int[] counters) {
        // Null counters, or a type not handled in the switch, give null.
        if (counters != null) {
            // Remove the trailing fade value for emo and powerbar
            if (type.equals("emo") || type.equals("powerbar")) {
                // For emo and powerbar the last counter is a fade value and is left out of the
                // results.
                counters = FadeHelper.removeFadeValue(counters);
            }
            switch (type) {
                case "rpoll":
                case "poll":
                case "trivia":
                case "prediction":
                    // Each counter becomes one object with its raw votes and its percentage.
                    return toOptionResults(counters);

                case "emo":
                case "dpoll":
                    return toDualResults(counters);

                case "powerbar":
                    return toPowerbarResults(counters);

                case "cpoll":
                    return toCpollResults(counters);

                default:
                    break;
            }
        }
        return null;
    }

    /*
        JSON format:
        [
            {
                "percentage": 10,
                "votes": 1
            },
            {
                "percentage": 15,
                "votes": 2
            },
            {
                "percentage": 75,
                "votes": 10
            }
        ]
     */
    private static JsonArray toOptionResults(int[] counters)
    {
        JsonArray response = new JsonArray();
        int[] percentage = Misc.calculatePercentages(counters);
        for (int i = 0; i < counters.length; i++) {
            final JsonObject item = new JsonObject();
            item.addProperty("votes", counters[i]);
            item.addProperty("percentage", percentage[i]);
            response.add(item);
        }
        return response;
    }

    /*
    JSON format:

    [
        {
            "percentage": 35,
            "votes": 1
        },
        {
            "percentage": 65,
            "votes": 2
        }
    ]
    */
    private static JsonArray toDualResults(int[] counters) {
        final JsonArray result = new JsonArray();

        int dataVotesA = 0;
        int dataVotesB = 0;

        // Index i is paired with i + 5, and both are weighted by i + 1. For ten counters
        // [0,0,0,0,2, 1,0,0,0,0], A = 2×5 = 10 and B = 1×1 = 1, giving percentages 91 and 9.
        for (int i = 0; i < counters.length / 2; i++) {
            dataVotesA += counters[i] * (i + 1);
            dataVotesB += counters[i + 5] * (i + 1);
        }

        // Calculate percentage for each option
        int[] percentages = Misc.calculatePercentages(new int[] {dataVotesA, dataVotesB});
        final JsonObject dataA = new JsonObject();
        dataA.addProperty("votes", dataVotesA);
        dataA.addProperty("percentage", percentages[0]);
        result.add(dataA);

        final JsonObject dataB = new JsonObject();
        dataB.addProperty("votes", dataVotesB);
        dataB.addProperty("percentage", percentages[1]);
        result.add(dataB);

        return result;
    }

    /*
        Convert the counters into a single weighted volume

        JSON format:
        [
            {
                "votes": 10,
                "volume": 0
            }
        ]
     */
    private static JsonArray toPowerbarResults(final int[] counters)
    {
        final JsonArray result = new JsonArray();

        int votes = 0;
        int sumSquared = 0;

        for (int i = 0; i < counters.length; i++) {
            votes += counters[i];
            // Adds each counter times its 1-based position.
            sumSquared += (counters[i] * (i + 1));
        }

        int volumePercentage = sumSquared;
        // The volume runs from 1/length, when all votes are in the first counter, to 1, when all
        // are in the last. For [1,0,3]: votes 4, weighted sum 10, volume 10/(3×4) ≈ 0.833. Zero
        // votes give 0 instead of dividing by zero.
        float volume = votes > 0 ? volumePercentage / ((float) (counters.length * votes)) : 0;

        final JsonObject data = new JsonObject();
        data.addProperty("votes", votes);
        data.addProperty("volume", volume);
        result.add(data);

        return result;
    }

    /*
        JSON format:
        [
            [
                {
                    "percentage": 90,
                    "votes": 1000
                },
                {
                    "percentage": 10,
                    "votes": 100
                }
            ],
            [
                {
                    "percentage": 10,
                    "votes": 100
                },
                {
                    "percentage": 90,
                    "votes": 1000
                }
            ],
            [
                {
                    "percentage": 70,
                    "votes": 1000
                },
                {
                    "percentage": 30,
                    "votes": 400
                }
            ]
        ]
     */
    private static JsonArray toCpollResults(final int[] counters)
    {
        final JsonArray result = new JsonArray();

        // Counters are read in adjacent pairs (0,1), (2,3) and so on, and an odd trailing counter
        // is ignored. For [1000,100,100,1000] the result is [[91,9],[9,91]].
        int loop = counters.length / 2;
        for (int i = 0; i < loop; i++) {
            JsonArray counter = new JsonArray();
            int a = counters[i * 2];
            int b = counters[i * 2 + 1];
            int[] percentages = Misc.calculatePercentages(new int[] {a, b});
            // Stored as floats, so they serialize with a fraction part, unlike the int percentages
            // in the other shapes.
            float percentageA = percentages[0];
            float percentageB = percentages[1];
            final JsonObject countera = new JsonObject();
            countera.addProperty("votes", a);
            countera.addProperty("percentage", percentageA);
            counter.add(countera);

            final JsonObject counterb = new JsonObject();
            counterb.addProperty("votes", b);
            counterb.addProperty("percentage", percentageB);
            counter.add(counterb);
            result.add(counter);
        }

        return result;
    }

    /**
     * Transform counters per source into results per source
     */
    public static JsonArray countersPerSourceToResultsPerSource(String type, Map<String, int[]> countersPerSource, Map<String, Integer> votersPerSource) {
        // If either map is null the result is null, not an empty array.
        if (countersPerSource == null || votersPerSource == null) {
            return null;
        }

        JsonArray json = new JsonArray();
        Iterator<Map.Entry<String, int[]>> iterator = countersPerSource.entrySet().iterator();
        // The output follows the iteration order of countersPerSource, one object per source.
        while (iterator.hasNext()) {
            Map.Entry<String, int[]> entry = iterator.next();
            final JsonObject data = new JsonObject();
            data.addProperty("source", entry.getKey());
            data.addProperty("voters", votersPerSource.get(entry.getKey()));
            // Each source's counters go through the same type rules, so an unknown type gives null
            // results.
            data.add("results", ResultsConverter.countersToResults(type, entry.getValue()));
            json.add(data);
        }
        return json;
    }
}
