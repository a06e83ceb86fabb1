/*
 * Checks that city entries indexed by the upper-cased first letter of their pinyin sort in letter
 * order, with entries that do not start with A to Z filed under # and placed last.
 */
package com.calnedor.services.model;

import static org.junit.Assert.assertEquals;

import com.calnedor.services.model.SortListModel.CharacterParser;
import com.calnedor.services.model.SortListModel.SortEntry;
import com.calnedor.services.model.SortListModel.SortEntryComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SortListModelTest {

    @Test
    public void chineseCitiesSortByPinyinInitialWithHashLast() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals("beijing", parser.toPinyin("北京"));
        // Indexed as EuropCityActivity.indexCities does: the upper-cased first pinyin letter, or "#".
        List<SortEntry> cities = new ArrayList<>();
        // The mix of Chinese names, a Latin name and a name led by a digit runs both indexing
        // branches: a real letter and the # fallback.
        for (String name : new String[] { "上海", "1号码头", "北京", "西安", "Paris", "成都" }) {
            SortEntry city = new SortEntry(name, name);
            // For the name led by a digit, the first character is not in A to Z, so the name is
            // filed under #.
            String first = parser.toPinyin(name).substring(0, 1).toUpperCase();
            city.setInitial(first.matches("[A-Z]") ? first : "#");
            cities.add(city);
        }
        Collections.sort(cities, new SortEntryComparator());
        List<String> shown = new ArrayList<>();
        for (SortEntry city : cities) {
            shown.add(city.getInitial() + " " + city.getName());
        }
        // # comes last even though '#' precedes 'A' in character order, so the comparator must
        // handle # on its own.
        assertEquals(Arrays.asList("B 北京", "C 成都", "P Paris", "S 上海", "X 西安", "# 1号码头"), shown);
    }
}
