package com.jalriro.util;

public class StringScore {

    public static double score(String a, String b) {
        return score(a, b, 0.0);
    }

    /**
     * Scores how well b matches a. Each found char earns 0.1, plus 0.1 for matching case, plus 0.6
     * at the start of what remains of a or 0.8 after a space. With fuzziness 0 any missing char
     * gives 0. A null a or b throws.
     */
    public static double score(String a, String b, double fuzziness) {
        // If the strings are equal, return 1
        if(a.equals(b)) {
            return 1;
        }

        // If the search string is empty, return 0
        if(b.equals("")) {
            return 0;
        }

        // Initialize variables
        double fuzzies = 1;
        double total_char_score = 0;
        boolean starts_with = false;

        double a_len = a.length(); // String searched in
        double b_len = b.length(); // Search string

        // Loop over all chars in the searchstring
        for(int i = 0; i < b.length(); i++) {
            char current = b.charAt(i);
            String current_low, current_up;
            int index_of_low = -1, index_of_up = -1;
            int index_min;

            // Find index of current char, case insensitive
            current_low = Character.toString(current).toLowerCase();
            current_up = Character.toString(current).toUpperCase();
            index_of_low = a.indexOf(current_low);
            index_of_up = a.indexOf(current_up);

            // Find the index of the lowest char > -1
            index_min = Math.min(index_of_low, index_of_up);
            // Takes the smaller index that is not -1; stays -1 only if neither case occurs.
            if (index_min <= -1)
                index_min = Math.max(index_of_low,index_of_up);


            // If the current char isn't found in a, add a fuzziness penalty and go to next; without fuzziness return 0
            if (index_min == -1) {
                if (fuzziness > 0) {
                    // Each missing char adds 1 - fuzziness to the divisor; with fuzziness 0.5, one
                    // miss divides the score by 1.5.
                    fuzzies += 1 - fuzziness;
                    continue;
                }
                return 0;
            }

            // Initialize char score
            double char_score = 0.1;

            // If the case matches too, increase char_score
            String char_index_min = Character.toString(a.charAt(index_min));
            if (char_index_min.equals(Character.toString(current))) {
                char_score += 0.1;
            }

            // If current char is at beginning of string, increase char_score
            if (index_min == 0) {
                // Because a is cut after every match, index 0 also means the char directly follows
                // the previous match, so consecutive runs get this bonus.
                char_score += 0.6;
                if (i == 0) {
                    // If the first char matches, we are probably dealing with abbreviations
                    starts_with = true;
                }
            } else { // If char is space-sep, increase char score
                char_index_min = Character.toString(a.charAt(index_min - 1));
                if (char_index_min.equals(" ")) {
                    char_score += 0.8;
                }
            }

            // Cut the string so we don't find the same char again
            a = a.substring(index_min + 1);

            // Summarize the score
            total_char_score += char_score;
        }

        // Calc weighted score for each char

        double b_score = total_char_score/b_len;
        // a_len is the original length, so longer targets lower the score. Example: a "ab", b "a"
        // gives char score 0.8, b_score 0.8, a_score 0.4, average 0.6, plus 0.15 for starts_with,
        // 0.75.
        double a_score = b_len/a_len * b_score;

        double output_score = (a_score + b_score) / 2;
        output_score = output_score/fuzzies;

        // The cap keeps the bonus from pushing the result above 1.0.
        if ((starts_with) && (output_score <= 0.85)) {
            return output_score + 0.15;
        }

        return output_score;
    }



}
