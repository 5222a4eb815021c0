/*
 * Static helpers for the warehouse screens. They convert task, batch and dictionary enums to and
 * from their string codes and Russian display labels, format date intervals and masked passwords,
 * build the XML report of a task's results from the database, check a per-task cooldown read from
 * shared preferences, and parse dates. The code-to-enum converters feed getArrayParamString, which
 * joins a set of codes into a comma-separated list. makeTaskResultXml and checkTaskDoneCooldown
 * read through the DBHandler singleton and close their cursors when finished. No state is kept
 * between calls.
 */
package ru.mivera.lama.warehouseoperations.CommonClasses;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes.batchType;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes.dictType;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes.loadDataType;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes.taskType;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskItemTotalObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskResultObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class CommonFunc {
    /**
     * Each non-empty argument must hold a year-month-day value in its first ten characters: year
     * at 0–4, month at 5–7, day at 8–10. It is rewritten as dd.MM.yyyy. A non-empty string shorter
     * than ten characters throws StringIndexOutOfBoundsException. An empty argument drops its
     * half, so a finish date alone gives "-dd.MM.yyyy" with a leading dash. Null arguments throw
     * on equals.
     */
    public static String transformToDateInterval(String sArgDateStart, String sArgDateFinish) {
        String result = "";

        if (!sArgDateStart.equals("")) {
            result = String.format("%s.%s.%s",
                    sArgDateStart.substring(8, 10),
                    sArgDateStart.substring(5, 7),
                    sArgDateStart.substring(0, 4));
        }

        if (!sArgDateFinish.equals("")) {
            result = result + String.format("-%s.%s.%s",
                    sArgDateFinish.substring(8, 10),
                    sArgDateFinish.substring(5, 7),
                    sArgDateFinish.substring(0, 4));
        }
        return result;
    }

    /**
     * Returns the constant's name, which is the same code string1C2type accepts, so the seven
     * named types round-trip. None becomes "None", which falls to the default branch and comes
     * back as None.
     */
    public static String taskType2string(taskType argType) {
        return argType.name();
    }

    /**
     * Matching is exact and case-sensitive. Unknown codes yield None instead of throwing. A null
     * argument throws NullPointerException, because switching on a null String does.
     */
    public static taskType string1C2type(String argString) {
        switch (argString) {
            case "ShipPK":
                return taskType.ShipPK;
            case "AccRC":
                return taskType.AccRC;
            case "ShipRC":
                return taskType.ShipRC;
            case "AccRaw":
                return taskType.AccRaw;
            case "TransRawProd":
                return taskType.TransRawProd;
            case "TransRawWH":
                return taskType.TransRawWH;
            case "Invent":
                return taskType.Invent;
            default:
                return taskType.None;
        }
    }

    /**
     * The default branch returns an empty string, which covers None.
     */
    public static String getTaskTypeRusName(taskType argType) {
        switch (argType) {
            case ShipPK:
                return "Отгрузка с ПК";
            case AccRC:
                return "Приёмка на РЦ";
            case ShipRC:
                return "Отгрузка с РЦ";
            case AccRaw:
                return "Приёмка сырья";
            case TransRawProd:
                return "Перем. сырья в цех";
            case TransRawWH:
                return "Перем. сырья на склад";
            case Invent:
                return "Инвентаризация";
            default:
                return "";
        }
    }

    public static String batchType2string(batchType argType) {
        return argType.name();
    }

    /**
     * Only "VSD" is recognised. Every other string, including "None", maps to None.
     */
    public static batchType string2BatchType(String argType) {
        switch (argType) {
            case "VSD":
                return batchType.VSD;
            default:
                return batchType.None;
        }
    }

    /**
     * Unlike the task and dictionary labels, None has its own visible label here rather than an
     * empty string.
     */
    public static String getBatchTypeRusName(batchType argType) {
        switch (argType) {
            case VSD:
                return "ВСД";
            case None:
                return "Ручная";
            default:
                return "";
        }
    }

    public static String dictType2string(dictType argType) {
        return argType.name();
    }

    /**
     * Unknown or differently cased codes map to None. Null throws, as with the task-code switch.
     */
    public static dictType string2DictType(String argString) {
        switch (argString) {
            case "Division":
                return dictType.Division;
            case "Warehouse":
                return dictType.Warehouse;
            case "Car":
                return dictType.Car;
            case "Packing":
                return dictType.Packing;
            default:
                return dictType.None;
        }
    }

    /**
     * None, and anything not listed, gets an empty label.
     */
    public static String getDictTypeRusName(dictType argType) {
        switch (argType) {
            case Warehouse:
                return "Склады";
            case Division:
                return "Цеха";
            case Car:
                return "Автомобили";
            case Packing:
                return "Упаковки";
            default:
                return "";
        }
    }

    /**
     * Items appear in the Set's own iteration order. An empty set returns "". With translation on,
     * any loadDataType other than Dictionaries or Tasks makes the whole call return "" at the
     * first item. For example, {"Car","Packing"} with Dictionaries gives the two Russian labels
     * joined by a comma, in set order.
     */
    public static String getArrayParamString(Set<String> argData, boolean argDoTranslate, loadDataType argDataType) {
        String[] items = argData.toArray(new String[argData.size()]);
        StringBuilder result = new StringBuilder();
        for (String curItem : items) {
            String item = curItem;
            if (argDoTranslate) {
                switch (argDataType) {
                    case Dictionaries:
                        item = getDictTypeRusName(string2DictType(curItem));
                        break;
                    case Tasks:
                        item = getTaskTypeRusName(string1C2type(curItem));
                        break;
                    default:
                        return "";
                }
            }
            // The comma depends on builder length, not position. If an earlier item translated to
            // an empty label, the builder is still empty and the next item gets no leading comma.
            if (result.length() != 0) {
                item = "," + item;
            }
            result.append(item);
        }
        return result.toString();
    }

    /**
     * The XML layout depends on the task type. The three raw-material types produce one Item per
     * item total, with a nested BatchList. All other types produce one flat Item per result row.
     * If the serializer throws IOException, the method returns the empty string.
     */
    public static String makeTaskResultXml(Context argContext, String argTaskId, taskType type) {
        XmlSerializer ser = Xml.newSerializer();
        String resultXML = "";
        try {
            StringWriter writer = new StringWriter();
            ser.setOutput(writer);
            // Passing true writes standalone="yes" into the XML declaration.
            ser.startDocument("UTF-8", true);
            ser.startTag(null, "Items");

            switch (type) {
                case TransRawProd:
                case TransRawWH:
                case AccRaw:
                    // Item totals come first. Each total's Code is then used to fetch that item's
                    // batches for the same task.
                    Cursor cursorItemTotals = DBHandler.getInstance(argContext).getTaskItemFromTaskByBatches(argTaskId);
                    if (cursorItemTotals.getCount() > 0) {
                        while (cursorItemTotals.moveToNext()) {
                            TaskItemTotalObject curItemTotal = TaskItemTotalObject.fromCursor(cursorItemTotals);
                            ser.startTag(null, "Item");
                            ser.startTag(null, "Code");
                            ser.text(curItemTotal.getItemId());
                            ser.endTag(null, "Code");
                            ser.startTag(null, "AmountFact");
                            ser.text(String.valueOf(curItemTotal.getQtyFact()));
                            ser.endTag(null, "AmountFact");
                            ser.startTag(null, "BatchList");
                            // One batch cursor is opened per item and closed before the next item
                            // is read, so at most one batch cursor is open at a time.
                            Cursor curBatches = DBHandler.getInstance(argContext).getBatchesByItemId(argTaskId, curItemTotal.getItemId(), true);
                            if (curBatches.getCount() > 0) {
                                while (curBatches.moveToNext()) {
                                    TaskBatchObject curBatch = TaskBatchObject.fromCursor(curBatches);
                                    ser.startTag(null, "Batch");
                                    ser.startTag(null, "BatchType");
                                    ser.text(curBatch.getBatchType());
                                    ser.endTag(null, "BatchType");
                                    ser.startTag(null, "GUID1C");
                                    ser.text(curBatch.getGuid1C());
                                    ser.endTag(null, "GUID1C");
                                    ser.startTag(null, "ProdDateBegin");
                                    ser.text(curBatch.getProdDateBegin());
                                    ser.endTag(null, "ProdDateBegin");
                                    ser.startTag(null, "ProdDateEnd");
                                    ser.text(curBatch.getProdDateEnd());
                                    ser.endTag(null, "ProdDateEnd");
                                    ser.startTag(null, "Amount");
                                    ser.text(String.valueOf(curBatch.getQty()));
                                    ser.endTag(null, "Amount");
                                    ser.startTag(null, "Pallets");
                                    ser.text(curBatch.getPallets());
                                    ser.endTag(null, "Pallets");
                                    ser.startTag(null, "AmountFact");
                                    ser.text(String.valueOf(curBatch.getQtyFact()));
                                    ser.endTag(null, "AmountFact");
                                    ser.startTag(null, "GroupBarcode");
                                    ser.text(String.valueOf(curBatch.getGroupBarcode()));
                                    ser.endTag(null, "GroupBarcode");
                                    ser.endTag(null, "Batch");
                                }
                            }
                            // The batch cursor is closed even when it had no rows, so an item
                            // without batches still gets an empty BatchList element.
                            curBatches.close();
                            ser.endTag(null, "BatchList");
                            ser.endTag(null, "Item");
                        }
                    }
                    cursorItemTotals.close();
                    break;
                default:
                    // Every type not grouped by batch, including None, takes this flat-row path.
                    Cursor data = DBHandler.getInstance(argContext).getTaskResultsData(argTaskId);
                    if (data.getCount() > 0) {
                        while (data.moveToNext()) {
                            TaskResultObject curData = TaskResultObject.fromCursor(data);
                            ser.startTag(null, "Item");
                            ser.startTag(null, "Code");
                            ser.text(curData.getItemId());
                            ser.endTag(null, "Code");
                            ser.startTag(null, "PalettBarCode");
                            ser.text(curData.getPartion());
                            ser.endTag(null, "PalettBarCode");
                            // The Date element is left out when the partition date is null, so
                            // consumers must treat it as optional. Code, PalettBarCode and
                            // AmountFact are written for every row.
                            if (curData.getPartionDate() != null) {
                                ser.startTag(null, "Date");
                                ser.text(curData.getPartionDate());
                                ser.endTag(null, "Date");
                            }
                            ser.startTag(null, "AmountFact");
                            ser.text(String.valueOf(curData.getQty()));
                            ser.endTag(null, "AmountFact");
                            ser.endTag(null, "Item");
                        }
                    }
                    data.close();
            }

            ser.endTag(null, "Items");
            ser.endDocument();
            // endDocument closes any open tags and flushes the serializer, so the writer already
            // holds the complete document when it is read here.
            resultXML = writer.toString();
            ser.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultXML;
    }

    /**
     * Only the leading run of argSymbol is removed. For example, "000120" with '0' gives "120",
     * keeping the inner and trailing zeros. A string made entirely of the symbol gives "".
     */
    public static String trimStart(String argVal, char argSymbol) {
        int i = 0;
        while (i < argVal.length() && argVal.charAt(i) == argSymbol) {
            i++;
        }
        return argVal.substring(i);
    }

    /**
     * The mask keeps the password's length, so a 4-character password shows as "****". An empty
     * password shows a "not filled" text instead of an empty string.
     */
    public static String getPasswordView(String argPassword) {
        if (argPassword.length() == 0) {
            return "Не заполнено";
        } else {
            char[] chars = new char[argPassword.length()];
            Arrays.fill(chars, '*');
            return new String(chars);
        }
    }

    /**
     * Returns true when more seconds than the cooldown have passed since the task was last
     * completed. The preference is read as minutes, and the default "5" becomes 300 seconds. A
     * preference value that is not numeric throws NumberFormatException.
     */
    public static boolean checkTaskDoneCooldown(Context argContext, String doTaskId) {
        String cooldownString = PreferenceManager.getDefaultSharedPreferences(argContext).getString(
                argContext.getString(R.string.pref_key_task_done_cooldown), "5");
        long cooldownSeconds = Long.parseLong(Objects.requireNonNull(cooldownString)) * 60L;

        long lastDoneTime = 0;
        TaskObject taskObject;
        Cursor cursorTaskInfo = DBHandler.getInstance(argContext).getTasksInfo(doTaskId);
        // Only the first row is used. If the task is not found, lastDoneTime stays 0, the elapsed
        // time is measured from the epoch, and the check passes.
        if (cursorTaskInfo.moveToNext()) {
            taskObject = TaskObject.fromCursor(cursorTaskInfo);
            lastDoneTime = taskObject.getLastTaskDoneDateTime();
        }
        cursorTaskInfo.close();

        // Milliseconds are divided down to whole seconds before the strict comparison. With a
        // 300-second cooldown, 300.9 seconds elapsed truncates to 300, which is not greater than
        // 300, so the result is false.
        boolean isTimeForTaskDone = (System.currentTimeMillis() - lastDoneTime) / 1000 > cooldownSeconds;
        return isTimeForTaskDone;
    }

    /**
     * When parsing fails, the Date built from Long.MIN_VALUE is returned, and callers can spot
     * failure by comparing getTime() with that value. The formatter uses the default locale and
     * lenient parsing. An invalid pattern throws IllegalArgumentException, which is not caught.
     */
    public static Date string2Date(String argDate, String argFormat) {
        Date date = new Date(Long.MIN_VALUE);

        SimpleDateFormat format = new SimpleDateFormat(argFormat);
        try {
            date = format.parse(argDate);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
