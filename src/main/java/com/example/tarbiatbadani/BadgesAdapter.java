/*
 * Shows a list of badge items as RecyclerView rows built from item_badge. Each bind fills the
 * name, description and goal value. It dims badges not yet earned and hides their earned marker.
 * It then picks one of three visuals: a server image loaded with Glide, an emoji text or the
 * default badge drawable. The caller can swap in a whole new list through updateBadges.
 */
package com.example.tarbiatbadani;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class BadgesAdapter extends RecyclerView.Adapter<BadgesAdapter.BadgeViewHolder> {
    private List<BadgesActivity.BadgeItem> badges;

    public BadgesAdapter(List<BadgesActivity.BadgeItem> badges) {
        this.badges = badges;
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row, since no finer change
     * information is available.
     */
    public void updateBadges(List<BadgesActivity.BadgeItem> badges) {
        this.badges = badges;
        notifyDataSetChanged();
    }

    @Override
    public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BadgeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_badge, parent, false));
    }

    @Override
    public void onBindViewHolder(BadgeViewHolder holder, int position) {
        BadgesActivity.BadgeItem badge = badges.get(position);
        holder.badgeNameTextView.setText(badge.badgeName);
        holder.badgeDescriptionTextView.setText(badge.badgeDescription);
        holder.requirementTextView.setText("هدف: " + badge.requirementValue);
        // Both the marker and the alpha are set on every bind because recycled rows still carry
        // the previous badge's state; an unearned badge ends up at 40% opacity.
        holder.earnedBadge.setVisibility(badge.isEarned ? View.VISIBLE : View.GONE);
        holder.itemView.setAlpha(badge.isEarned ? 1f : 0.4f);

        // Image from the server, else the emoji icon, else the default badge drawable
        if (!badge.badgeImageUrl.isEmpty()) {
            // Each branch sets the visibility of both the image and the emoji view so a recycled
            // row never shows both.
            holder.badgeImageView.setVisibility(View.VISIBLE);
            holder.badgeIconTextView.setVisibility(View.GONE);
            // The badge path is appended to a fixed server host; ic_badge shows while loading and
            // stays if the load fails.
            Glide.with(holder.itemView.getContext())
                .load("https://app-server.example" + badge.badgeImageUrl)
                .placeholder(R.drawable.ic_badge)
                .error(R.drawable.ic_badge)
                .into(holder.badgeImageView);
        } else if (!badge.badgeIcon.isEmpty()) {
            holder.badgeImageView.setVisibility(View.GONE);
            holder.badgeIconTextView.setVisibility(View.VISIBLE);
            holder.badgeIconTextView.setText(badge.badgeIcon);
        } else {
            holder.badgeImageView.setVisibility(View.VISIBLE);
            holder.badgeIconTextView.setVisibility(View.GONE);
            holder.badgeImageView.setImageResource(R.drawable.ic_badge);
        }
    }

    @Override
    public int getItemCount() {
        return badges.size();
    }

    static class BadgeViewHolder extends RecyclerView.ViewHolder {
        ImageView badgeImageView;
        TextView badgeIconTextView, badgeNameTextView, badgeDescriptionTextView, requirementTextView;
        View earnedBadge;

        BadgeViewHolder(View itemView) {
            super(itemView);
            badgeImageView = itemView.findViewById(R.id.badgeImageView);
            badgeIconTextView = itemView.findViewById(R.id.badgeIconTextView);
            badgeNameTextView = itemView.findViewById(R.id.badgeNameTextView);
            badgeDescriptionTextView = itemView.findViewById(R.id.badgeDescriptionTextView);
            requirementTextView = itemView.findViewById(R.id.requirementTextView);
            earnedBadge = itemView.findViewById(R.id.earnedBadge);
        }
    }
}
