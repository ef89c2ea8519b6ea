/*
 * Renders each folder-tree node as a row with a glyph icon, a label, an expand arrow and
 * add/delete buttons. AndroidTreeView creates a holder per node and passes the node's IconTreeItem
 * to createNodeView, while toggle switches the arrow glyph for the expanded state. The add and
 * delete buttons change only the in-memory tree through getTreeView().
 */
package com.zenviria.ligg.download.folr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.soulhouse.download.hdvideo.R;
import com.unnamed.b.atv.model.TreeNode;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

    private TextView tvValue;
    /**
     * Set in createNodeView; toggle relies on it being bound first.
     */
    private PrintView arrowView;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("NewApi")
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.lay_icon_node, null, false);
        tvValue = view.findViewById(R.id.vdr_node_value);
        tvValue.setText(value.text);

        final PrintView iconView = view.findViewById(R.id.vdr_icon);
        // value.icon is a string resource holding the glyph text that PrintView draws.
        iconView.setIconText(context.getResources().getString(value.icon));

        // bg: 1 = internal storage, 2 = SD card, otherwise a plain folder
        int bgResId;
        if (value.bg == 1) {
            bgResId = R.drawable.ic_internal_storage;
        } else if (value.bg == 2) {
            bgResId = R.drawable.ic_sd_card;
        } else {
            bgResId = R.drawable.ic_folder_2;
        }

        iconView.setBackgroundResource(bgResId);

        arrowView = view.findViewById(R.id.vdr_arrow_icon);


        // Makes the image content fully transparent, leaving the background chosen above visible.
        iconView.setImageAlpha(0);

        view.findViewById(R.id.vdr_btn_addFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null path marks a tree-only entry; FolderActivity's click listener ignores
                // such nodes.
                TreeNode newFolder = new TreeNode(new IconTreeItem(R.string.vdr_ic_folder, "New Folder",null));

                getTreeView().addNode(node, newFolder);
            }
        });


        view.findViewById(R.id.vdr_btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes the node from the tree only; no file is touched here.
                getTreeView().removeNode(node);
            }
        });

        // Level-1 nodes are the storage roots placed directly under TreeNode.root(), so they get
        // no delete button.
        if (node.getLevel()==1) {
            view.findViewById(R.id.vdr_btn_delete).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void toggle(boolean active) {
        arrowView.setIconText(context.getResources().getString(active ? R.string.vdr_ic_keyboard_arrow_down : R.string.vdr_ic_keyboard_arrow_right));
    }

    /**
     * Data carried by each node: icon string resource, label, absolute path or null, and the bg
     * background selector.
     */
    public static class IconTreeItem {
        public int icon;
        public String text;
        public String path;
        public int bg;

        /**
         * bg 0 selects the plain folder background.
         */
        public IconTreeItem(int icon, String text, String path) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            this.bg = 0;
        }

        public IconTreeItem(int icon, String text, String path, int bg) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            this.bg = bg;
        }
    }
}
