/*
 * Shows the launchable, non-system installed apps in a list where the user marks apps as
 * whitelisted, and keeps that list and its flags in AppDatabase. reloadApps either starts
 * LoadAppsTask or, when no refresh is pending, reads the saved rows straight back. LoadAppsTask
 * scans the package manager off the UI thread, carries saved flags over by label through
 * mergeSelections, then rewrites the table in onPostExecute. refreshRequested decides between the
 * two paths: initViews and the refresh menu item set it, and reloadApps clears it. The host
 * activity triggers loads through onUpdate, because onAttach registers this fragment as its
 * listener.
 */
package com.dorledor.sideloadremover.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorledor.sideloadremover.MainActivity;
import com.dorledor.sideloadremover.R;
import com.dorledor.sideloadremover.SweetAlert.MessageDialog;
import com.dorledor.sideloadremover.adapter.AppListAdapter;
import com.dorledor.sideloadremover.callbacks.UpdateListener;
import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.AppInfo;
import com.dorledor.sideloadremover.util.AppManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListFragment extends Fragment implements UpdateListener {

    private PackageManager packageManager;
    ListView listView;
    /**
     * Shared by the background task, the menu actions and mergeSelections, and each full scan
     * replaces it with a new list.
     */
    List<AppInfo> appList=new ArrayList<>();
    List<AppInfo> pendingList=new ArrayList<>();
    AppListAdapter adapter;
    AppDatabase dbHelper;
    AppInfo currentApp=new AppInfo();
    /**
     * True means the next reloadApps does a full package scan instead of reading the table.
     */
    boolean refreshRequested=false;
    private FragmentActivity activity;
    private View rootView;
    private AVLoadingIndicatorView loader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called.
        setHasOptionsMenu(true);


        // Building the helper also sets AppDatabase.appContext, which icon decoding in getAllApps
        // relies on.
        dbHelper=new AppDatabase(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_apps,container,false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View v){
        listView=v.findViewById(R.id.lv_apps);

        packageManager=getActivity().getPackageManager();
        loader=v.findViewById(R.id.AVLoader);
        // The loader stays hidden until LoadAppsTask starts.
        loader.hide();

        // Makes the first reloadApps after the view is built do a full scan instead of reading
        // whatever the table holds.
        refreshRequested=true;

    }


    public void reloadApps(){
        // execute returns at once and the task fills appList on its own thread, so on this path
        // the list view and table are rebuilt in onPostExecute. The other branch reads the table
        // on the calling thread.
        if (refreshRequested){
            appList=null;
            new LoadAppsTask().execute();
            if (appList!=null){

                mergeSelections();
                dbHelper.clearApps();
                persistList(appList);
                adapter=new AppListAdapter(getActivity(),appList);
                listView.setAdapter(adapter);
            }
        } else {
            appList=dbHelper.getAllApps();
            adapter=new AppListAdapter(getActivity(),appList);
            listView.setAdapter(adapter);
        }
        // Cleared after either branch, so later calls read from the table until refresh is chosen
        // again.
        refreshRequested=false;


    }

    // Copies the saved whitelist flags onto the matching apps of the current list
    public void mergeSelections(){

        // For each saved app, every current app with an equal label takes the saved flag, and for
        // a repeated label the last saved row wins. For example, saved A=true and B=false against
        // current A, B and C leave A true, B false and C with the flag it already had.
        List<AppInfo> dbAppList=dbHelper.getAllApps();
        AppInfo tempApp;
        if (dbAppList!=null){
            if (dbAppList.size()>0){
                for (int i=0;i<dbAppList.size();i++){
                    for (int j=0;j<appList.size();j++){
                        tempApp=appList.get(j);

                        // A saved entry with a null flag resets every current app to false before
                        // the label check below.
                        if (dbAppList.get(i).getWhiteListed()==null) {
                            tempApp.setWhiteListed(false);
                            appList.set(j,tempApp);
                        }

                        if ((appList.get(j).getLabel().equals(dbAppList.get(i).getLabel()))){
                            tempApp.setWhiteListed(dbAppList.get(i).getWhiteListed());
                            appList.set(j,tempApp);
                        }
                    }
                }
            }

        }


    }

    // Loads the launchable non-system apps in the background
    private class LoadAppsTask extends AsyncTask<Void,Void,Void> {
        private ProgressDialog progressDialog=null;

        @Override
        protected void onPreExecute() {
            // Disabling the list is what makes selectAll and deselectAll ignore taps while the
            // scan runs.
            loader.setVisibility(View.VISIBLE);
            loader.show();
            listView.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Only apps with a launch intent are kept, then they are sorted by display name so the
            // list appears in label order.
            List<ApplicationInfo> packages=filterLaunchable(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));

            Collections.sort(packages,new ApplicationInfo.DisplayNameComparator(packageManager));
            appList=new ArrayList<>();
            for (int i=0;i<packages.size();i++){
                currentApp=new AppInfo();
                try {
                    // A package removed between the two queries throws NameNotFoundException,
                    // which is only logged, so that app is left out.
                    PackageInfo packageInfo=packageManager.getPackageInfo(packages.get(i).packageName,0);

                    // Packages for which AppManager.isSystemApp returns true never reach the list.
                    if (!AppManager.isSystemApp(packageInfo)){
                        currentApp.setLabel((String)packageManager.getApplicationLabel(packages.get(i)));
                        currentApp.setIcon(packageManager.getApplicationIcon(packages.get(i)));
                        currentApp.setPackageName(packages.get(i).packageName);
                        // With no refresh pending, each app starts unwhitelisted, and
                        // mergeSelections below may then restore a saved flag.
                        if (!refreshRequested){currentApp.setWhiteListed(false);}
                        appList.add(currentApp);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            mergeSelections();
            // The adapter is built here but attached in onPostExecute, on the UI thread.
            adapter=new AppListAdapter(getContext(),appList);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            listView.setAdapter(adapter);
            // The table is emptied and refilled from the merged list, so it mirrors the new scan
            // together with the flags carried over.
            dbHelper.clearApps();
            persistList(appList);
            loader.hide();
            loader.setVisibility(View.GONE);
            // Re-enabling the list lifts the guard in selectAll and deselectAll.
            listView.setEnabled(true);
            super.onPostExecute(aVoid);
        }

    }

    public void persistList(List<AppInfo> list){
        dbHelper.saveApps(list);
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.apps_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        switch (item.getItemId()){
            case R.id.refresh:
                // Setting the flag first makes reloadApps rescan the packages rather than read the
                // table.
                refreshRequested=true;
                reloadApps();
                break;

            case R.id.selectAll:
                selectAll();
                break;

            case R.id.clear_selection:
                deselectAll();
                break;

            case R.id.about:
                new MessageDialog(getActivity(),0).setMessage("SideLoad Remover \n Version: 1.0 \n Developed by Alex Morgan").show();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    private void deselectAll(){
        // While the list loads it is disabled and its list or adapter may not exist yet.
        if (!listView.isEnabled()) return;
        List<AppInfo> tempList=new ArrayList<>();
        for (int i=0;i<appList.size();i++){

            AppInfo appInfo=appList.get(i);
            // The same AppInfo objects are changed in place, so the adapter, which was given a
            // list holding them, shows the new flags after notifyDataSetChanged.
            appInfo.setWhiteListed(false);
            tempList.add(appInfo);
        }
        appList=tempList;
        // The table is rewritten from the whole list so every row's flag matches the screen.
        dbHelper.clearApps();
        persistList(appList);
        adapter.notifyDataSetChanged();

    }


    private void selectAll(){
        // Same guard as deselectAll, because a disabled list means a scan is still running.
        if (!listView.isEnabled()) return;
        List<AppInfo> tempList=new ArrayList<>();
        for (int i=0;i<appList.size();i++){
            AppInfo appInfo=appList.get(i);
            appInfo.setWhiteListed(true);
            tempList.add(appInfo);
        }
        appList=tempList;
        dbHelper.clearApps();
        persistList(appList);
        adapter.notifyDataSetChanged();
    }

    private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> list){
        List<ApplicationInfo> currentList=new ArrayList<>();

        for (ApplicationInfo app:list){

            try {
                // Apps with no launcher entry get a null intent and are dropped, and any exception
                // is logged and also drops the app.
                Intent intent=packageManager.getLaunchIntentForPackage(app.packageName);
                if (intent!=null){
                    currentList.add(app);
                }

            } catch (Exception e){
                e.printStackTrace();
            }

        }

        return currentList;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, since any other activity makes the cast below throw
        // ClassCastException.
        this.activity=getActivity();
        ((MainActivity)this.activity).updateListener=this;
    }


    @Override
    public void onUpdate() {
        // Entry point for the host activity through the listener set in onAttach, and it follows
        // whatever refreshRequested holds at that moment.
        reloadApps();
    }
}
