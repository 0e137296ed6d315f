/*
 * Turns feed elements into grid cells that carry a layout type (Hero, Square or Rectangle), and
 * counts how many cells sit above a newly published element. An element is a hero when it is an
 * Instagram element or carries a true "hero" custom field. wrapHistoryElements may pair
 * neighbouring alterable elements as squares, wrapPublishedElement places one element alone, and
 * findShiftValuePublishedElement reads publish times from cells already built.
 */
package co.evrato.fancompanion.util;

import co.evrato.fancompanion.model.GridCell;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.LViSBridge;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

public class GridHelper {

    private static final String logTag = GridHelper.class.getSimpleName();

    /**
     * Walks the list once, and a pair of squares uses up two elements, so the index moves an extra
     * step. Example: [A, B, C] where A and B are alterable and C is a hero gives Square A, Square
     * B, Hero C. [A, C] gives a lone A that falls to Rectangle, because its neighbour is a hero.
     */
    public static List<GridCell> wrapHistoryElements(Event event, List<Element> historyElements) {
        List<GridCell> gridCells = new ArrayList<>();
        for (int i = 0; i < historyElements.size(); i++) {
            if (isHeroCell(historyElements.get(i))) {
                gridCells.add(new GridCell(GridCell.Type.Hero, event, historyElements.get(i)));
            } else if(isAlterableCell(historyElements.get(i)) && i != historyElements.size() - 1 && isAlterableCell(historyElements.get(i + 1)) && !isHeroCell(historyElements.get(i + 1))) {
                // two neighbouring alterable elements share a row as squares
                gridCells.add(new GridCell(GridCell.Type.Square, event, historyElements.get(i)));
                gridCells.add(new GridCell(GridCell.Type.Square, event, historyElements.get(i + 1)));
                i++;

            } else if(LViSBridge.isInstagramElement(historyElements.get(i))){
                gridCells.add(new GridCell(GridCell.Type.Hero, event, historyElements.get(i)));

            }else{
                gridCells.add(new GridCell(GridCell.Type.Rectangle, event, historyElements.get(i)));
            }
        }
        return gridCells;
    }

    /**
     * Pairing needs a neighbour, so a single element only ever becomes Hero or Rectangle.
     */
    public static GridCell wrapPublishedElement(Event event, Element publishedElement) {
        GridCell result = null;
        if (isHeroCell(publishedElement)) {
            result = new GridCell(GridCell.Type.Hero, event, publishedElement);
        } else if(LViSBridge.isInstagramElement(publishedElement)){
                result = new GridCell(GridCell.Type.Hero, event, publishedElement);
        }else{
            result = new GridCell(GridCell.Type.Rectangle, event, publishedElement);
        }

        return result;
    }

    /**
     * Instagram elements count as heroes outright. Any other element is cast to Frame and is a
     * hero only when its custom fields hold a "hero" entry that reads as true. A null element
     * gives false.
     */
    private static boolean isHeroCell(Element element) {
        boolean isHeroElement = false;
        if(element == null || !LViSBridge.isInstagramElement(element)) {
            Frame frame = (Frame) element;
            if (frame != null && frame.getCustomFields() != null          &&
                    frame.getCustomFields().has("hero")&& frame.getCustomFields().get("hero").getAsBoolean()) {
                isHeroElement = true;
            }
        } else {
            isHeroElement = true;
        }
        return isHeroElement;
    }

    /**
     * Only elements that are none of these four kinds can be paired as squares by
     * wrapHistoryElements.
     */
    private static boolean isAlterableCell(Element element) {
        return !LViSBridge.isVideoElement(element) && !LViSBridge.isMPUElement(element) && !LViSBridge.isPromoTileElement(element) && !LViSBridge.isSSTOElement(element);
    }

    // counts the non-promo cells published later than the given element
    public static int findShiftValuePublishedElement(List<GridCell> gridCells, Element publishedElement) {
        int elementShift = 0;
        try {
            long publishedElementPublishedAt = publishedElement.getPublishedAt();
            // Only the leading run is counted: the loop stops at the first non-promo cell that is
            // not newer than the published element, and it skips null cells, cells without an
            // element and promo cells. Example: a published time of 100 and cell times [300,
            // promo, 200, 50, 400] give 2. Any exception is printed, and the count reached so far
            // is returned.
            for (int i = 0; i < gridCells.size(); i++) {
                GridCell cell = gridCells.get(i);
                if (cell != null) {
                    Element cellElement = cell.getElement();
                    if (cellElement != null && !LViSBridge.isPromoElement(cellElement)) {
                        long cellElementPublishedAt = cellElement.getPublishedAt();
                        if (cellElementPublishedAt > publishedElementPublishedAt) {
                            elementShift++;
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MLog.d(logTag, "elementShift = " + elementShift);
        return elementShift;
    }
}
