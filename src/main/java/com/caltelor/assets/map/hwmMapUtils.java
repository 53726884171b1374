/*
 * Turns short string codes into map marker images and label paints. Five asset kinds (generic,
 * gas, water, electric, sewer) each have a plain and an assigned method, and each picks one of
 * three drawables by type code "E", "P" or anything else, decodes it with BitmapFactory and
 * returns it. Two incident methods map either an incident code or an incident type name onto the
 * same set of incident drawables, one returning a Bitmap and the other a Drawable. Every image
 * method writes its result into a shared static field before returning it, so that field holds
 * only the image produced by the most recent call from any caller.
 */
package com.caltelor.assets.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.caltelor.assets.R;

/**
 * The methods are static and are called on the class; each image method needs a caller-supplied
 * Context to reach the app resources.
 */
public class hwmMapUtils {

    Context context;
    /**
     * Every Bitmap method overwrites this field and then returns it, so a later call from anywhere
     * replaces it; keep the value a call returns rather than reading this field afterwards.
     */
    static Bitmap mapBitmapDisplay;
    /**
     * Written and returned by getIncidentMapIcons only, with the same last-call-wins sharing as
     * mapBitmapDisplay.
     */
    static Drawable drawableTop;

    /**
     * Picks the generic icon with the _e, _p or _r suffix. "E" and "P" are matched exactly and
     * case-sensitively, and any other value falls through to _r, so "X", "e" and null all give
     * icn_map_generic_wo_r. A null context throws when getResources() is called.
     */
    public static Bitmap getMapIcons_Generic(Context context, String typeCode)
    {
        // Calling equals on the literal means a null typeCode does not throw; it simply fails both
        // tests.
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_generic_wo_e);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_generic_wo_p);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_generic_wo_r);
        }

        return mapBitmapDisplay;
    }

    /**
     * Same three-way choice as getMapIcons_Generic but over the _assigned drawables, so an "E"
     * item gives icn_map_generic_wo_e_assigned here and icn_map_generic_wo_e from the plain
     * method.
     */
    public static Bitmap getMapIcons_Generic_Assigned(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_generic_wo_e_assigned);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_generic_wo_p_assigned);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_generic_wo_r_assigned);
        }

        return mapBitmapDisplay;
    }

    /**
     * Gas version of the same rule: "E", "P" and every other value give icn_map_gas_e, _p and _r.
     */
    public static Bitmap getMapIcons_Gas(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_gas_e);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_gas_p);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_gas_r);
        }

        return mapBitmapDisplay;
    }

    /**
     * Assigned gas icons, chosen by the same E/P/else rule, with unmatched codes landing on the
     * _r_assigned drawable.
     */
    public static Bitmap getMapIcons_Gas_Assigned(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_gas_e_assigned);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_gas_p_assigned);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_gas_r_assigned);
        }

        return mapBitmapDisplay;
    }

    /**
     * Water icons; the letter is tested exactly, so a lowercase or padded code gets the _r image.
     */
    public static Bitmap getMapIcons_Water(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_water_e);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_water_p);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_water_r);
        }

        return mapBitmapDisplay;
    }

    /**
     * Assigned water icons, using the same letter test as getMapIcons_Water.
     */
    public static Bitmap getMapIcons_Water_Assigned(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_water_e_assigned);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_water_p_assigned);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_water_r_assigned);
        }

        return mapBitmapDisplay;
    }

    /**
     * Electric icons by the same E/P/else rule.
     */
    public static Bitmap getMapIcons_Electric(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_electric_e);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_electric_p);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_electric_r);
        }

        return mapBitmapDisplay;
    }

    /**
     * Assigned electric icons; only the drawable set differs from getMapIcons_Electric.
     */
    public static Bitmap getMapIcons_Electric_Assigned(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_electric_e_assigned);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_electric_p_assigned);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_electric_r_assigned);
        }

        return mapBitmapDisplay;
    }

    /**
     * Sewer icons by the same E/P/else rule.
     */
    public static Bitmap getMapIcons_Sewer(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_sewer_e);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_sewer_p);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_sewer_r);
        }

        return mapBitmapDisplay;
    }

    /**
     * Assigned sewer icons; null or unknown type codes give icn_map_sewer_r_assigned.
     */
    public static Bitmap getMapIcons_Sewer_Assigned(Context context, String typeCode)
    {
        if("E".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_sewer_e_assigned);
        } else if("P".equals(typeCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_sewer_p_assigned);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_map_sewer_r_assigned);
        }

        return mapBitmapDisplay;
    }

    /**
     * Looks up the incident bitmap by exact code string. Each listed code has its own drawable, so
     * "INCIDENT-010" gives icn_incident_leak_gas. The tests run in the written order, not
     * numerically, and stop at the first match. Any code not listed, including null or a code
     * differing in case or padding, gives icn_incident_general.
     */
    public static Bitmap getIncidentMapIconBitmap(Context context, String incidentCode)
    {
        if("INCIDENT-003".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_accident);
        } else if("INCIDENT-001".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_blocked_road);
        } else if("INCIDENT-005".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_construction);
        } else if("INCIDENT-013".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_debris);
        } else if("INCIDENT-007".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_demolition);
        } else if("INCIDENT-012".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_flooding);
        } else if("INCIDENT-011".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_explosion);
        } else if("INCIDENT-010".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_leak_gas);
        } else if("INCIDENT-004".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_graffiti);
        } else if("INCIDENT-006".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_main_break);
        } else if("INCIDENT-008".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_parade);
        } else if("INCIDENT-009".equals(incidentCode)) {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_poweroutage);
        } else {
            mapBitmapDisplay = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_incident_general);
        }

        return mapBitmapDisplay;
    }

    /**
     * Name-keyed twin of getIncidentMapIconBitmap. It returns a Drawable from
     * Resources.getDrawable over the same drawable set instead of a decoded Bitmap. Names must
     * match exactly, so the construction icon is reached only by the string "CONTRUCTION", and any
     * other name, including null, gives icn_incident_general.
     */
    public static Drawable getIncidentMapIcons(Context context, String incidentType)
    {
        if("ACCIDENT".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_accident);
        } else if("BLOCKED_ROAD".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_blocked_road);
        } else if("CONTRUCTION".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_construction);
        } else if("DEBRIS".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_debris);
        } else if("DEMOLITION".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_demolition);
        } else if("FLOODING".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_flooding);
        } else if("EXPLOSION".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_explosion);
        } else if("LEAK_GAS".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_leak_gas);
        } else if("GRAFFITI".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_graffiti);
        } else if("MAIN_BREAK".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_main_break);
        } else if("PARADE".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_parade);
        } else if("POWER_OUTAGE".equals(incidentType)) {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_poweroutage);
        } else {
            drawableTop = context.getResources().getDrawable(R.drawable.icn_incident_general);
        }

        return drawableTop;
    }

    /**
     * Builds a new Paint for marker label text, with the colour chosen by category first and type
     * code second. Category "CP" gives white and "C" gives red whatever the type code. For any
     * other category, null included, "P" gives black and every other type code gives white: ("P",
     * "X") yields black while ("P", "CP") yields white. Only the colour is set, and each call
     * returns a fresh object, so a caller may change it without affecting others.
     */
    public static Paint getMapTextPaintColor(String typeCode, String category)
    {
        Paint textPaint = new Paint();

        if ("CP".equals(category)) {
            if ("E".equals(typeCode)) {
                textPaint.setColor(Color.WHITE);
            } else if ("P".equals(typeCode)) {
                textPaint.setColor(Color.WHITE);
            } else {
                textPaint.setColor(Color.WHITE);
            }
        }
        else if ("C".equals(category)) {
            if ("E".equals(typeCode)) {
                textPaint.setColor(Color.RED);
            } else if ("P".equals(typeCode)) {
                textPaint.setColor(Color.RED);
            } else {
                textPaint.setColor(Color.RED);
            }
        }
        else {
            // This branch is the only place where the type code changes the colour.
            if ("E".equals(typeCode)) {
                textPaint.setColor(Color.WHITE);
            } else if ("P".equals(typeCode)) {
                textPaint.setColor(Color.BLACK);
            } else {
                textPaint.setColor(Color.WHITE);
            }
        }

        return textPaint;
    }
}
