/*
 * Screen where the user picks a color for a vehicle icon. Each color button is mapped to its
 * VehicleColor in viewToColorMappings. A tap looks up that color, stores it in the color field and
 * repaints the icon preview. Save passes the stored color to the registered listener and navigates
 * back; cancel navigates back without notifying, so the caller keeps its previous color.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import br.com.alritor.tracker.utils.ColorUtils;

import java.util.HashMap;

public class SelectColorFragment extends TrackerFragment {
    public SelectColorFragment() {
        super(R.string.title_register_vehicle);
    }

    /**
     * The current selection. It starts as the color given to the constructor and is replaced on
     * every color tap, so save reports the last color tapped.
     */
    private VehicleColor color;
    private OnVehicleColorSelectedListener listener;
    private VehicleIcon icon;

    /**
     * The icon supplies the preview image, and the color is shown as the starting selection before
     * any tap.
     */
    public SelectColorFragment(VehicleIcon icon, VehicleColor color) {
        super(R.string.title_register_vehicle);
        this.icon = icon;
        this.color = color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_color, container, false);

        // Each call wires one button and records its color; the order of the calls has no effect.
        findViewAndSetClickListener(view, R.id.btn_select_gray, VehicleColor.GRAY);
        findViewAndSetClickListener(view, R.id.btn_select_black, VehicleColor.BLACK);
        findViewAndSetClickListener(view, R.id.btn_select_light_gray, VehicleColor.LIGHT_GRAY);
        findViewAndSetClickListener(view, R.id.btn_select_red, VehicleColor.RED);
        findViewAndSetClickListener(view, R.id.btn_select_blue, VehicleColor.BLUE);
        findViewAndSetClickListener(view, R.id.btn_select_brown, VehicleColor.BROWN);
        findViewAndSetClickListener(view, R.id.btn_select_yellow, VehicleColor.YELLOW);
        findViewAndSetClickListener(view, R.id.btn_select_grass, VehicleColor.GRASS);
        findViewAndSetClickListener(view, R.id.btn_select_violet, VehicleColor.VIOLET);
        findViewAndSetClickListener(view, R.id.btn_select_pink, VehicleColor.PINK);
        findViewAndSetClickListener(view, R.id.btn_select_dirt, VehicleColor.DIRT);
        findViewAndSetClickListener(view, R.id.btn_select_light_brown, VehicleColor.LIGHT_BROWN);

        ImageView imgVehicleIcon = (ImageView) view.findViewById(R.id.img_vehicle_icon);
        imgVehicleIcon.setImageResource(this.icon.getDrawableResId());

        // Paints the preview with the incoming color so the screen opens showing the current
        // selection.
        selectColor(view, color);

        Button btnSaveSelectColor = (Button) view.findViewById(R.id.btn_save_select_color);
        btnSaveSelectColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
                navigateBack();
            }
        });

        Button btnCancelSelectColor = (Button) view.findViewById(R.id.btn_cancel_select_color);
        btnCancelSelectColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        hideKeyboard();
        return view;
    }

    /**
     * Keys are the Button instances found in the inflated view, which lets the click listener turn
     * the tapped view back into its color.
     */
    private HashMap<View, VehicleColor> viewToColorMappings = new HashMap<>();

    /**
     * Cria um listener para o botão de cor cujo código está associado.
     *
     * @param root   View raiz do fragmento
     * @param resId  Id do botão
     * @param color  Cor associada ao botão
     */
    private void findViewAndSetClickListener(final View root, int resId, VehicleColor color) {
        // The listener holds on to root so that selectColor can find the preview image in the same
        // inflated view.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(root, view);
            }
        };

        Button button = (Button) root.findViewById(resId);
        button.setOnClickListener(listener);
        viewToColorMappings.put(button, color);
    }

    /***
     * Informa a cor selecionada
     * @param root       View raiz do fragmento
     * @param view       Botão de cor tocado dentro da view raiz (root)
     */
    private void selectColor(View root, View view) {
        selectColor(root, viewToColorMappings.get(view));
    }

    /**
     * Efetua a troca de cor do ícone do veículo
     *
     * @param root    View raiz do fragmento
     * @param color   Constante com a cor selecionada
     */
    private void selectColor(View root, VehicleColor color) {
        this.color = color;

        // ColorUtils.parseColor turns the color's resource id into a color value, and
        // changeImageViewColor applies that value to the preview image.
        int colorResId = color.getColorId();
        int deviceColor = ColorUtils.parseColor(colorResId);

        ImageView imageView = (ImageView) root.findViewById(R.id.img_vehicle_icon);
        ColorUtils.changeImageViewColor(imageView, deviceColor);
    }

    /** Recebe a cor escolhida ao salvar. */
    public interface OnVehicleColorSelectedListener {
        void onVehicleColorSelected(VehicleColor color);
    }

    public void setOnVehicleColorSelectedListener(OnVehicleColorSelectedListener listener) {
        this.listener = listener;
    }

    private void save() {
        // With no listener registered, save does nothing and the screen simply closes.
        if (this.listener != null) {
            this.listener.onVehicleColorSelected(this.color);
        }
    }
}
