/*
 * Shows the home screen with a toolbar, the navigation drawer and tappable tiles that open the
 * app's service screens. onCreateView inflates the layout, installs the toolbar as the host
 * activity's action bar, attaches the drawer and wires click listeners. The airtime tile starts
 * its activity directly, while the electricity and settings tiles open single-choice dialogs whose
 * tapped row index decides which activity starts. Both dialogs are built into the shared
 * settingsAlert field, and the electricity dialog also records the chosen provider key in the
 * provider field before launching.
 */
package com.vellavex.ahjenti.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vellavex.ahjenti.ChangePasswordActivity;
import com.vellavex.ahjenti.Electricity.ElectricityActivity;
import com.vellavex.ahjenti.MobileRecharge.AirtimeDataActivity;
import com.vellavex.ahjenti.PrintingService.PrinterActivity;
import com.vellavex.ahjenti.R;
import com.vellavex.ahjenti.Utility.DrawerUtil;
import com.vellavex.ahjenti.Utility.GetTime;

public class HomeFragment extends Fragment {

    private View view;
    private RelativeLayout rellay_airtime, rellay_electricity, rellay_tv, rellay_settings;

    /**
     * Builder for whichever dialog was opened last; each open method replaces it with a fresh
     * builder.
     */
    public AlertDialog.Builder settingsAlert;
    /**
     * Provider key picked in the electricity dialog, or empty after an index outside 0 to 5.
     */
    public String provider;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_home, container, false);


        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackground(getResources().getDrawable(R.color.primary_dark));

        // Installing the toolbar as the support action bar casts the host to AppCompatActivity, so
        // this fragment must be hosted by one.
        toolbar.setTitle(GetTime.GetGreeting());
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // DrawerUtil is handed the same toolbar that was just installed as the action bar.
        DrawerUtil.getDrawer(getActivity(), toolbar);

        rellay_airtime = view.findViewById(R.id.rellay_airtime);
        rellay_electricity = view.findViewById(R.id.rellay_electricity);
        rellay_tv = view.findViewById(R.id.rellay_tv);
        rellay_settings = view.findViewById(R.id.rellay_user_settings);

        rellay_airtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AirtimeDataActivity.class);
                // SINGLE_TOP reuses the airtime screen if it is already on top of the stack
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Replaces the default transition: the new screen fades in while the current one
                // slides out to the right.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
            }
        });

        rellay_electricity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openElectricityOptions();
            }
        });

        rellay_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

        return view;
    }

    protected void openElectricityOptions() {
        // Row labels come from a string array resource and the switch below maps row positions to
        // provider keys, so the array order must match; tapping the third row (index 2) sends
        // "eko_prepaid".
        final String[] options = getResources().getStringArray(R.array.electricity_array);
        settingsAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
        settingsAlert.setTitle("Select Provider");
        // Checked item -1 means no row is preselected; the listener fires on the first tap and the
        // matching screen starts at once, with no OK button.
        settingsAlert.setSingleChoiceItems(options, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Each case stores the key in provider and passes it to
                        // ElectricityActivity under its ELECTRICITY_PROVIDER extra key.
                        switch (whichButton) {
                            case 0:
                                provider = "ikeja_prepaid";
                                Intent intent0 = new Intent(getActivity(), ElectricityActivity.class);
                                intent0.putExtra(ElectricityActivity.ELECTRICITY_PROVIDER, provider);
                                intent0.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent0);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                                break;
                            case 1:
                                provider = "ikeja_postpaid";
                                Intent intent1 = new Intent(getActivity(), ElectricityActivity.class);
                                intent1.putExtra(ElectricityActivity.ELECTRICITY_PROVIDER, provider);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent1);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                                break;
                            case 2:
                                provider = "eko_prepaid";
                                Intent intent2 = new Intent(getActivity(), ElectricityActivity.class);
                                intent2.putExtra(ElectricityActivity.ELECTRICITY_PROVIDER, provider);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent2);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                                break;
                            case 3:
                                provider = "eko_postpaid";
                                Intent intent3 = new Intent(getActivity(), ElectricityActivity.class);
                                intent3.putExtra(ElectricityActivity.ELECTRICITY_PROVIDER, provider);
                                intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent3);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                                break;
                            // The two Ibadan cases use the app's own open and close animations
                            // rather than the platform fade and slide used above.
                            case 4:
                                provider = "ibadan_prepaid";
                                Intent intent4 = new Intent(getActivity(), ElectricityActivity.class);
                                intent4.putExtra(ElectricityActivity.ELECTRICITY_PROVIDER, provider);
                                intent4.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent4);
                                getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                                break;
                            case 5:
                                provider = "ibadan_postpaid";
                                Intent intent5 = new Intent(getActivity(), ElectricityActivity.class);
                                intent5.putExtra(ElectricityActivity.ELECTRICITY_PROVIDER, provider);
                                intent5.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent5);
                                getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                                break;
                            // Any other index clears provider and starts nothing.
                            default:
                                provider = "";
                                break;
                        }

                    }
                });
        // show() returns the built dialog, which is then set to close on a tap outside it.
        settingsAlert.show().setCanceledOnTouchOutside(true);
    }

    protected void openSettings() {
        // As with the provider list, rows are matched by position: index 0 opens the password
        // change screen and index 1 the printer screen.
        final String[] options = getResources().getStringArray(R.array.settings_array);
        settingsAlert = new AlertDialog.Builder(getActivity(), R.style.AppTheme2_AlertDialogTheme);
        settingsAlert.setTitle("My Settings");
        settingsAlert.setSingleChoiceItems(options, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Indexes other than 0 and 1 pass through the switch without any action.
                        switch (whichButton) {
                            case 0:
                                Intent intent0 = new Intent(getActivity(), ChangePasswordActivity.class);
                                intent0.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent0);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                                break;
                            case 1:
                                Intent intent1 = new Intent(getActivity(), PrinterActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent1);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                                break;

                        }

                    }
                });
        // The settings dialog closes on an outside tap, just like the electricity dialog.
        settingsAlert.show().setCanceledOnTouchOutside(true);
    }
}
