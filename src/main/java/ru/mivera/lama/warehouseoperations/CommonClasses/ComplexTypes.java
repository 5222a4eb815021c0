/*
 * Shared types for the warehouse app: enums that name task kinds, dictionaries, SOAP methods and
 * confirmation prompts, plus small holder classes and callbacks used around network calls.
 * AskingDialog shows a yes/no prompt. On yes, it calls a method on the activity stored in
 * AskingDialogData, chosen by the prompt type and often by that activity's simple class name.
 * SOAPCallData turns a soapMethod and a positional parameter list into a ksoap2 method name and an
 * ordered list of PropertyInfo parameters. It reads the login from Connection for every method
 * except LogIn. SOAPCallResult carries an exception and a response object back, and the On*
 * interfaces report success or failure to callers.
 */
package ru.mivera.lama.warehouseoperations.CommonClasses;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.warehouseoperations.AccRCGroupPalletActivity;
import ru.mivera.lama.warehouseoperations.AccRCPalletActivity;
import ru.mivera.lama.warehouseoperations.AccRawAccPalletActivity;
import ru.mivera.lama.warehouseoperations.AcceptanceRCActivity;
import ru.mivera.lama.warehouseoperations.AcceptanceRawActivity;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskBatchObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.MainActivity;
import ru.mivera.lama.warehouseoperations.NetInteraction.Connection;
import ru.mivera.lama.warehouseoperations.PrefActivity;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.ShipmentPKActivity;
import ru.mivera.lama.warehouseoperations.ShipmentRCActivity;
import ru.mivera.lama.warehouseoperations.TransferRawActivity;

public class ComplexTypes {

    public enum taskType{None, ShipPK, AccRC, ShipRC, AccRaw, TransRawProd, TransRawWH, Invent}
    public enum batchType{None, VSD}
    public enum qtyType{None, Piece, Weight}
    public enum dictType{None, Warehouse, Division, Car, Packing}
    public enum loadDataType{Tasks, Dictionaries}
    /**
     * Each constant has its own case in the SOAPCallData constructor. That case sets a remote
     * method name spelled like the constant and decides which positional parameters are read.
     */
    public enum soapMethod{LogIn, GetTasks, GetDictionary, GetTaskInfo, CreateNewTask, TaskDone, GetItemByBarcode, GetItemByTrayBarcode, CheckItemOnPallet}
    /**
     * Each constant is handled in AskingDialog.onClick when the yes button is pressed, and several
     * of them act only for particular source activity classes.
     */
    public enum askDialogType{FinishTask, CancelTask, WaitTask, DeleteTask, ClearDB,
        ReconnectAndClearDB, Cancel, Accept, ClearAddedResults, PalletScanned,
        AssignGroupBC, ClearGroupBC, CheckFields}

    /**
     * Confirmation dialog that calls back into the activity that opened it. setInitData must run
     * before the dialog is created, because onCreateDialog and onClick both read curData. A
     * fragment that the system recreates rebuilds curData from its arguments, with its new
     * activity as the source.
     */
    public static class AskingDialog extends DialogFragment implements DialogInterface.OnClickListener {

        /**
         * Holds the prompt texts, the prompt type and the source object whose methods onClick
         * calls. It is filled by setInitData, or rebuilt in onCreateDialog when it is null.
         */
        AskingDialogData curData;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilding needs the arguments stored by setInitData; if they were never set,
            // getArguments() returns null and this line throws a NullPointerException.
            if (curData == null)
                curData = new AskingDialogData((askDialogType) getArguments().getSerializable("askDialogType"),
                        getActivity(), getArguments().getString("titleText"), getArguments().getString("messageText"));
            // Both buttons use this fragment as their listener, so the no button also reaches
            // onClick, with BUTTON_NEGATIVE as which.
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(curData.getTitleText())
                    .setPositiveButton(getString(R.string.alert_dialog_yes), this)
                    .setNegativeButton(getString(R.string.alert_dialog_no), this)
                    .setMessage(curData.getMessageText()).create();
            return dlg;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The shared prompt types are routed by this exact simple name. A subclass, or any
            // class not named in a case label, matches nothing and the click does nothing.
            String sourceActName = curData.getSourceObject().getClass().getSimpleName();

            // Only the yes button leads to a call; a no click falls through, and the dialog just
            // closes.
            if (which == Dialog.BUTTON_POSITIVE) {

                switch (curData.getAskDialogType()) {
                    // This case and the other single-target cases cast without checking the class
                    // name. The source must therefore be that activity or a subtype of it, or a
                    // ClassCastException is thrown. Here true is passed to processPallet.
                    case PalletScanned:
                        ((AccRCPalletActivity) curData.getSourceObject()).processPallet(true);
                        break;
                    case ClearAddedResults:
                        ((AccRCPalletActivity)curData.getSourceObject()).checkPalletScanned();
                        break;
                    // WaitTask, CancelTask and DeleteTask call the same-named method on five task
                    // activities. A source of any other class is ignored.
                    case WaitTask:
                        // The case labels are string literals compared with getSimpleName, so
                        // renaming one of these activity classes stops its prompts from reaching
                        // it without any compile error.
                        switch (sourceActName) {
                            case "AcceptanceRawActivity": ((AcceptanceRawActivity) curData.getSourceObject()).waitTask(); break;
                            case "ShipmentPKActivity": ((ShipmentPKActivity) curData.getSourceObject()).waitTask(); break;
                            case "ShipmentRCActivity": ((ShipmentRCActivity) curData.getSourceObject()).waitTask(); break;
                            case "AcceptanceRCActivity": ((AcceptanceRCActivity) curData.getSourceObject()).waitTask(); break;
                            case "TransferRawActivity": ((TransferRawActivity) curData.getSourceObject()).waitTask(); break;
                        }
                        break;
                    case CancelTask:
                        switch (sourceActName) {
                            case "AcceptanceRawActivity": ((AcceptanceRawActivity) curData.getSourceObject()).cancelTask(); break;
                            case "ShipmentPKActivity": ((ShipmentPKActivity) curData.getSourceObject()).cancelTask(); break;
                            case "ShipmentRCActivity": ((ShipmentRCActivity) curData.getSourceObject()).cancelTask(); break;
                            case "AcceptanceRCActivity": ((AcceptanceRCActivity) curData.getSourceObject()).cancelTask(); break;
                            case "TransferRawActivity": ((TransferRawActivity) curData.getSourceObject()).cancelTask(); break;
                        }
                        break;
                    case DeleteTask:
                        switch (sourceActName) {
                            case "AcceptanceRawActivity": ((AcceptanceRawActivity) curData.getSourceObject()).deleteTask(); break;
                            case "ShipmentPKActivity": ((ShipmentPKActivity) curData.getSourceObject()).deleteTask(); break;
                            case "ShipmentRCActivity": ((ShipmentRCActivity) curData.getSourceObject()).deleteTask(); break;
                            case "AcceptanceRCActivity": ((AcceptanceRCActivity) curData.getSourceObject()).deleteTask(); break;
                            case "TransferRawActivity": ((TransferRawActivity) curData.getSourceObject()).deleteTask(); break;
                        }
                        break;
                    // ClearDB expects a MainActivity source, while ReconnectAndClearDB expects a
                    // PrefActivity source and calls its clearDB method.
                    case ClearDB:
                        ((MainActivity)curData.getSourceObject()).clearDataBase();
                        break;
                    case ReconnectAndClearDB:
                        ((PrefActivity) curData.getSourceObject()).clearDB();
                        break;
                    // Cancel covers three pallet screens. For AccRawAccPalletActivity it runs
                    // onBackPressed instead of a dedicated cancel method.
                    case Cancel:
                        switch (sourceActName) {
                            case "AccRCPalletActivity":
                                ((AccRCPalletActivity) curData.getSourceObject()).cancelAcceptPallet();
                                break;
                            case "AccRCGroupPalletActivity":
                                ((AccRCGroupPalletActivity) curData.getSourceObject()).cancelAcceptPallets();
                                break;
                            case "AccRawAccPalletActivity":
                                ((AccRawAccPalletActivity) curData.getSourceObject()).onBackPressed();
                                break;
                        }
                        break;
                    // Accept handles only the two RC pallet screens; a source of any other class
                    // is ignored.
                    case Accept:
                        switch (sourceActName) {
                            case "AccRCPalletActivity":
                                ((AccRCPalletActivity) curData.getSourceObject()).acceptPallet();
                                break;
                            case "AccRCGroupPalletActivity":
                                ((AccRCGroupPalletActivity) curData.getSourceObject()).acceptPallets();
                                break;
                        }
                        break;
                    case FinishTask:
                        // For AcceptanceRawActivity a confirmed finish calls finishTaskTypeDialog,
                        // while the other four task activities call finishTask directly.
                        switch (sourceActName) {
                            case "AcceptanceRawActivity": ((AcceptanceRawActivity) curData.getSourceObject()).finishTaskTypeDialog(); break;
                            case "ShipmentPKActivity": ((ShipmentPKActivity) curData.getSourceObject()).finishTask(); break;
                            case "ShipmentRCActivity": ((ShipmentRCActivity) curData.getSourceObject()).finishTask(); break;
                            case "AcceptanceRCActivity": ((AcceptanceRCActivity) curData.getSourceObject()).finishTask(); break;
                            case "TransferRawActivity": ((TransferRawActivity) curData.getSourceObject()).finishTask(); break;
                        }
                        break;
                    // CheckFields, AssignGroupBC and ClearGroupBC all assume an
                    // AcceptanceRawActivity source and cast to it unconditionally.
                    case CheckFields:
                        ((AcceptanceRawActivity) curData.getSourceObject()).finishTaskDialog();
                        break;
                    case AssignGroupBC:
                        ((AcceptanceRawActivity) curData.getSourceObject()).assignGroupBarcode();
                        break;
                    case ClearGroupBC:
                        ((AcceptanceRawActivity) curData.getSourceObject()).clearGroupBarcodes();
                        break;
                }

            }

        }

        /**
         * Dismissing or cancelling only runs the base DialogFragment behaviour. No source method
         * is called, so the effect is the same as the no button.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
          super.onCancel(dialog);

        }

        public void setInitData(AskingDialogData curData) {
            this.curData = curData;
            // The arguments outlive a recreation of the activity; the source object does not.
            Bundle args = new Bundle();
            // Enum values are Serializable, so the type survives in the Bundle and is cast back to
            // askDialogType in onCreateDialog.
            args.putSerializable("askDialogType", curData.getAskDialogType());
            args.putString("titleText", curData.getTitleText());
            args.putString("messageText", curData.getMessageText());
            setArguments(args);
        }

    }

    /**
     * Plain holder for one prompt's inputs, with no setters. sourceObject is typed Object, so any
     * activity can be passed, and onClick casts it according to the prompt type.
     */
    public static class AskingDialogData {
        private String titleText;
        private String messageText;
        private Object sourceObject;
        private askDialogType askDialogType;

        /**
         * The argument order is type, source, title, message, which differs from the field order
         * above.
         */
        public AskingDialogData(askDialogType askDT, Object sourceObj, String titleText, String messageText) {
            this.titleText = titleText;
            this.messageText = messageText;
            this.sourceObject = sourceObj;
            this.askDialogType = askDT;
        }

        public String getTitleText() {
            return titleText;
        }

        public String getMessageText() {
            return messageText;
        }

        public Object getSourceObject() {
            return sourceObject;
        }

        public askDialogType getAskDialogType() {
            return askDialogType;
        }

    }

    /**
     * Describes one SOAP call before it is sent: the remote method name and its parameters, in a
     * fixed order per method.
     */
    public static class SOAPCallData {

        String method_name;
        /**
         * Starts empty, and each case appends its parameters one by one, so reordering the add
         * calls changes the list callers receive.
         */
        ArrayList<PropertyInfo> propertyInfoList = new ArrayList<>();

        /**
         * Each field keeps the last PropertyInfo built under that parameter name. Only the fields
         * that the chosen method uses are set; the rest stay null.
         */
        PropertyInfo user_format;
        PropertyInfo password_format;
        PropertyInfo type_format;
        PropertyInfo barcode_format;
        PropertyInfo item_id_format;
        PropertyInfo task_id_format;
        PropertyInfo item_list_format;
        PropertyInfo tempTaskIdFormat;
        PropertyInfo checkSum_format;
        PropertyInfo complete_format;
        PropertyInfo pointFrom_format;
        PropertyInfo pointTo_format;
        PropertyInfo transportNumber_format;
        PropertyInfo inputDocNum_format;
        PropertyInfo inputDocDate_format;

        /**
         * paramsList is positional, and its meaning depends on sm. LogIn reads login and password.
         * GetTasks and GetDictionary read a type. GetTaskInfo reads a task GUID and a type.
         * CreateNewTask reads a TaskObject and a Boolean. TaskDone reads a TaskObject, a checksum,
         * a Boolean and two strings. The barcode methods read a barcode, and CheckItemOnPallet
         * reads a barcode and a code. A shorter list throws IndexOutOfBoundsException. appContext
         * is used only by CreateNewTask and TaskDone.
         */
        public SOAPCallData(Context appContext, soapMethod sm, ArrayList<Object> paramsList) {

            switch (sm) {

                case LogIn:

                    method_name = "LogIn";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    // LogIn takes the login from the parameters, whereas every other method reads
                    // it from Connection.getActiveUser().
                    user_format.setValue(paramsList.get(0));
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    password_format = new PropertyInfo();
                    password_format.setName("Password");
                    password_format.setValue(paramsList.get(1));
                    password_format.setType(String.class);
                    propertyInfoList.add(password_format);

                    break;

                case GetTasks:

                    method_name = "GetTasks";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    type_format = new PropertyInfo();
                    type_format.setName("Type");
                    type_format.setValue(paramsList.get(0));
                    type_format.setType(String.class);
                    propertyInfoList.add(type_format);

                    break;

                case GetTaskInfo:
                    method_name = "GetTaskInfo";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    task_id_format = new PropertyInfo();
                    task_id_format.setName("TaskGUID");
                    task_id_format.setValue(paramsList.get(0));
                    task_id_format.setType(String.class);
                    propertyInfoList.add(task_id_format);

                    type_format = new PropertyInfo();
                    type_format.setName("Type");
                    // toString lets a non-string type object be sent as text, so a null at index 1
                    // throws a NullPointerException here.
                    type_format.setValue(paramsList.get(1).toString());
                    type_format.setType(String.class);
                    propertyInfoList.add(type_format);

                    break;

                case GetDictionary:
                    method_name = "GetDictionary";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    // Same two parameters as GetTasks; only the method name differs.
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    type_format = new PropertyInfo();
                    type_format.setName("Type");
                    type_format.setValue(paramsList.get(0));
                    type_format.setType(String.class);
                    propertyInfoList.add(type_format);

                    break;

                case CreateNewTask:
                    method_name = "CreateNewTask";
                    // The cast expects a TaskObject at index 0. Its id, type, load GUID,
                    // consignor, consignee and transport number fill the parameters below.
                    TaskObject task = (TaskObject)paramsList.get(0);

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    item_list_format = new PropertyInfo();
                    item_list_format.setName("ItemList");
                    // The item list is an XML string that makeTaskResultXml builds for this task
                    // id. The task's type text is converted by CommonFunc.string1C2type before it
                    // is passed in.
                    item_list_format.setValue(CommonFunc.makeTaskResultXml(appContext, task.getTaskId(), CommonFunc.string1C2type(task.getType())));
                    item_list_format.setType(String.class);
                    propertyInfoList.add(item_list_format);

                    tempTaskIdFormat = new PropertyInfo();
                    tempTaskIdFormat.setName("TaskID");
                    // Joins the load GUID and the task id with an underscore, so load "L1" and
                    // task "T7" give "L1_T7".
                    tempTaskIdFormat.setValue(String.format("%s_%s", task.getLoadGuid(), task.getTaskId()));
                    tempTaskIdFormat.setType(String.class);
                    propertyInfoList.add(tempTaskIdFormat);

                    type_format = new PropertyInfo();
                    type_format.setName("Type");
                    type_format.setValue(task.getType());
                    type_format.setType(String.class);
                    propertyInfoList.add(type_format);

                    complete_format = new PropertyInfo();
                    complete_format.setName("Complete");
                    // A value at index 1 that is not a Boolean throws a ClassCastException at this
                    // cast.
                    complete_format.setValue((Boolean)paramsList.get(1));
                    complete_format.setType(Boolean.class);
                    propertyInfoList.add(complete_format);

                    pointFrom_format = new PropertyInfo();
                    pointFrom_format.setName("PointFrom");
                    pointFrom_format.setValue(task.getConsignor());
                    pointFrom_format.setType(String.class);
                    propertyInfoList.add(pointFrom_format);

                    pointTo_format = new PropertyInfo();
                    pointTo_format.setName("PointTo");
                    pointTo_format.setValue(task.getConsignee());
                    pointTo_format.setType(String.class);
                    propertyInfoList.add(pointTo_format);

                    transportNumber_format = new PropertyInfo();
                    transportNumber_format.setName("transportNumber");
                    transportNumber_format.setValue(task.getTransportNumber());
                    transportNumber_format.setType(String.class);
                    propertyInfoList.add(transportNumber_format);

                    break;

                case TaskDone:
                    method_name = "TaskDone";
                    TaskObject taskData = (TaskObject) paramsList.get(0);

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    task_id_format = new PropertyInfo();
                    task_id_format.setName("TaskGUID");
                    task_id_format.setValue(taskData.getTaskId());
                    task_id_format.setType(String.class);
                    propertyInfoList.add(task_id_format);

                    item_list_format = new PropertyInfo();
                    item_list_format.setName("ItemList");
                    // Built the same way as the item list in CreateNewTask, from this task's id
                    // and converted type.
                    item_list_format.setValue(CommonFunc.makeTaskResultXml(appContext, taskData.getTaskId(), CommonFunc.string1C2type(taskData.getType())));
                    item_list_format.setType(String.class);
                    propertyInfoList.add(item_list_format);

                    type_format = new PropertyInfo();
                    type_format.setName("Type");
                    type_format.setValue(taskData.getType());
                    type_format.setType(String.class);
                    propertyInfoList.add(type_format);

                    tempTaskIdFormat = new PropertyInfo();
                    tempTaskIdFormat.setName("TaskID");
                    // Here TaskID carries the load GUID alone, not the combined "guid_id" form
                    // that CreateNewTask sends.
                    tempTaskIdFormat.setValue(taskData.getLoadGuid());
                    tempTaskIdFormat.setType(String.class);
                    propertyInfoList.add(tempTaskIdFormat);

                    checkSum_format = new PropertyInfo();
                    checkSum_format.setName("CheckSum");
                    // The checksum is passed without a cast but is declared as Boolean.
                    checkSum_format.setValue(paramsList.get(1));
                    checkSum_format.setType(Boolean.class);
                    propertyInfoList.add(checkSum_format);

                    complete_format = new PropertyInfo();
                    complete_format.setName("Complete");
                    complete_format.setValue((Boolean)paramsList.get(2));
                    complete_format.setType(Boolean.class);
                    propertyInfoList.add(complete_format);

                    // Optional parameter. An empty string leaves InputDocNum out, while null still
                    // adds it, because "".equals(null) is false. Indices 3 and 4 must exist even
                    // when their values are empty.
                    if(!"".equals(paramsList.get(3))){
                        inputDocNum_format = new PropertyInfo();
                        inputDocNum_format.setName("InputDocNum");
                        inputDocNum_format.setValue(paramsList.get(3));
                        inputDocNum_format.setType(String.class);
                        propertyInfoList.add(inputDocNum_format);
                    }

                    // Same rule for the document date at index 4: it is added unless the value is
                    // exactly an empty string.
                    if(!"".equals(paramsList.get(4))){
                        inputDocDate_format = new PropertyInfo();
                        inputDocDate_format.setName("InputDocDate");
                        inputDocDate_format.setValue(paramsList.get(4));
                        inputDocDate_format.setType(String.class);
                        propertyInfoList.add(inputDocDate_format);
                    }

                    break;

                case GetItemByBarcode:
                    method_name = "GetItemByBarcode";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    barcode_format = new PropertyInfo();
                    // Same two parameters as GetItemByTrayBarcode; only the method name differs.
                    barcode_format.setName("BarCode");
                    barcode_format.setValue(paramsList.get(0));
                    barcode_format.setType(String.class);
                    propertyInfoList.add(barcode_format);

                    break;

                case GetItemByTrayBarcode:
                    method_name = "GetItemByTrayBarcode";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    barcode_format = new PropertyInfo();
                    barcode_format.setName("BarCode");
                    barcode_format.setValue(paramsList.get(0));
                    barcode_format.setType(String.class);
                    propertyInfoList.add(barcode_format);

                    break;

                case CheckItemOnPallet:
                    method_name = "CheckItemOnPallet";

                    user_format = new PropertyInfo();
                    user_format.setName("Login");
                    user_format.setValue(Connection.getActiveUser());
                    user_format.setType(String.class);
                    propertyInfoList.add(user_format);

                    barcode_format = new PropertyInfo();
                    barcode_format.setName("BarCode");
                    barcode_format.setValue(paramsList.get(0));
                    barcode_format.setType(String.class);
                    propertyInfoList.add(barcode_format);

                    item_id_format = new PropertyInfo();
                    // The value at index 1 is sent under the name Code.
                    item_id_format.setName("Code");
                    item_id_format.setValue(paramsList.get(1));
                    item_id_format.setType(String.class);
                    propertyInfoList.add(item_id_format);

                    break;
            }

        }

        /**
         * Always set after construction, because every soapMethod constant has a case that assigns
         * it.
         */
        public String getMethod_name() {
            return method_name;
        }

        /**
         * Returns the list itself, so changes a caller makes to it show up in this object.
         */
        public ArrayList<PropertyInfo> getPropertyInfoList() {
            return propertyInfoList;
        }

    }

    /**
     * Pairs the outcome of a call: an exception and a response object. Nothing here requires
     * exactly one of them to be set, so a reader must check both.
     */
    public static class SOAPCallResult {

        private Exception ex;
        private SoapObject responseData;

        public SOAPCallResult(Exception ex, SoapObject respData) {
            this.ex = ex;
            this.responseData = respData;
        }

        public Exception getEx() {
            return ex;
        }

        public void setEx(Exception ex) {
            this.ex = ex;
        }

        public SoapObject getResponseData() {
            return responseData;
        }

        public void setResponseData(SoapObject responseData) {
            this.responseData = responseData;
        }

    }

    /**
     * Each callback reports either success or failure with the exception. Success carries the
     * login for a connection and "OK" for the other calls.
     */
    public interface OnConnectionEstabilish {
        void onSuccess(String login);
        void onFailure(Exception ex);
    }

    public interface OnGetTasks {
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    public interface OnCreateNewTask {
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    public interface OnGetItemByBarcode {
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    public interface OnGetTaskInfo {
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    public interface OnGetDictionary {
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    /**
     * Unlike the other callbacks, success delivers the raw SoapObject rather than a string.
     */
    public interface OnSOAPMethodCall {
        void onSuccess(SoapObject result);
        void onFailure(Exception ex);
    }

    public interface OnTaskDone {
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    /**
     * Implementers must provide both success forms, one with a parsed batch and one with a
     * text reply.
     */
    public interface OnGetItemByTrayBarcode {
        void onSuccess(TaskBatchObject tbo);
        void onSuccess(String result);
        void onFailure(Exception ex);
    }

    /**
     * Failure also reports isError, so the caller gets that flag on both paths.
     */
    public interface OnCheckItemOnPallet {
        void onSuccess(String prodDateInterval, boolean isError);
        void onFailure(Exception ex, boolean isError);
    }

    public interface ViewPagerFragmentManagement {
        void onSwithOn();
    }

}
